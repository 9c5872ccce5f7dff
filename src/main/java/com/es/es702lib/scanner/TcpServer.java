/*
 * Runs a TCP listening socket on a background thread and hands each chunk of bytes a client sends
 * to the registered listeners as fake data, while status text reaches the same listeners as device
 * responses. startServer starts a new ThreadServer, which binds the configured port and then
 * accepts one client at a time, reading from it until end of stream. stopServer clears the shared
 * isAlive flag and closes both sockets, so a blocked accept or read throws and the loops end. Set
 * the port before startServer, because the thread reads it only when it runs.
 */
package com.es.es702lib.scanner;

import com.es.es702lib.listener.OnDebugCmdListener;
import com.es.es702lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpServer {
    private String TAG = "TcpServer";
    private ServerSocket serverSocket;
    private int port;
    private ThreadServer thread;
    private List<OnDebugCmdListener> listeners;
    /**
     * The server thread checks this flag in both the accept loop and the read loop. stopServer
     * clears it and startServer sets it again.
     */
    private boolean isAlive = true;
    private Socket socket;

    /**
     * The holder class creates one shared instance on first use. The constructor is public, so
     * separate instances can still be made.
     */
    public static TcpServer getInstance() {
        return TcpServerHolder.mInstance;
    }

    private static class TcpServerHolder {
        private static final TcpServer mInstance = new TcpServer();
    }

    public TcpServer() {
        listeners = new CopyOnWriteArrayList<>();
        // This thread is never started. startServer checks it and then replaces it with a fresh
        // one.
        thread = new ThreadServer();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }


    public void addListener(OnDebugCmdListener listener){
        // Duplicate registrations are ignored. The copy-on-write list lets notification iterate
        // while other threads add or remove listeners.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    private void notifyListener(String message) {
        for(OnDebugCmdListener listener : listeners) {
            listener.onDeviceResponse(message);
        }
    }

    private void notifyListener(byte[] data) {
        for(OnDebugCmdListener listener : listeners) {
            listener.onFakeData(data);
        }
    }

    public void removeListener(OnDebugCmdListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }

    /**
     * 等待指定端口的客户端连接，并把收到的数据转发给监听器
     */

    private void acceptServer() {
        LogUtil.i(TAG, "acceptServer");
        try {
            socket = serverSocket.accept();
            String address = socket.getInetAddress().getHostAddress();
            LogUtil.i(TAG, "address " + address);
            socket.setTcpNoDelay(true);
            InputStream inputStream = socket.getInputStream();
            LogUtil.i(TAG, "getInputStream");
            try {
                while (isAlive) {
                    byte[] buffer = new byte[4096];
                    // 读取数据到byte[],返回实际读取的长度
                    int len = inputStream.read(buffer);
                    LogUtil.i(TAG, "length " + len);
                    // A value of -1 means the client closed the connection. The loop breaks, the
                    // socket is closed, and run goes back to accepting the next client.
                    if (len < 0) {
                        break;
                    }
                    // Only the bytes actually read are copied, so a 10-byte read gives listeners a
                    // 10-byte array.
                    byte[] readBuffer = new byte[len];
                    System.arraycopy(buffer, 0, readBuffer, 0, len);
                    notifyListener(readBuffer);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String text) {
        LogUtil.i(TAG, text);
        notifyListener(text);
    }

    /**
     * 启动服务，新开线程，accept阻塞式。等待客户端连接
     */
    public void startServer() {
        LogUtil.i(TAG, "startServer");
        // A start is refused while the previous thread is still running or has been interrupted.
        if (thread != null) {
            if (thread.isAlive()) {
                showToast("启动失败 服务已启动");
                return;
            }
            if (thread.isInterrupted()) {
                showToast("启动失败 服务正在停止中");
                return;
            }
        }
        thread = new ThreadServer();
        isAlive = true;
        thread.start();
    }

    public void stopServer() {
        LogUtil.i(TAG, "stopServer");
        isAlive = false;
        if (thread != null) {
            if (thread.isInterrupted()) {
                showToast("停止失败 服务正在停止中");
                return;
            }
            if (!thread.isAlive()) {
                showToast("停止失败 服务未启动");
                return;
            }
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    LogUtil.i(TAG, "serverSocket.close");
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            thread.interrupt();
        }
        // Clearing the reference lets a later startServer create a new thread.
        thread = null;
        showToast("服务准备停止");
    }

    public boolean isAlive(){
        if(thread != null && thread.isAlive() && !thread.isInterrupted()) {
            return true;
        }

        return false;
    }

    private class ThreadServer extends Thread {
        @Override
        public void run() {
            // Ports below 1024 are rejected before binding, and the thread then ends.
            if (port < 1024) {
                showToast("请输入大于1024的端口");
                return;
            }
            try {
                serverSocket = new ServerSocket(port);
                showToast("服务启动成功 " + port);
            } catch (IOException e) {
                e.printStackTrace();
                showToast("启动失败 " + e.getMessage());
                return;
            }
            // Each call serves one client fully before the next accept.
            while (isAlive) {
                acceptServer();
            }
        }
    }
}
