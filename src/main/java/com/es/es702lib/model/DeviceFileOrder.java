/*
 * Turns the status byte of a device file response into a RespType. The byte constants feed both
 * the switch in getTypeByCode and the RespType constructors, so the two stay in step.
 */
package com.es.es702lib.model;

public class DeviceFileOrder {
    public static final byte RESP_CODE = 1;
  public static  final byte CODE_SUCCESS = 0;
  public static  final byte CODE_ERR = 0x10;
  public static  final byte CODE_FILE_NOT_FOUND = 0x11;
  public static  final byte CODE_OUT_OF_MEMORY = 0x12;

     /**
      * Any byte outside the four known codes, such as 0x13, maps to ERR, the same result as a real
      * 0x10.
      */
     public static RespType getTypeByCode(byte code){
      switch (code){
          case CODE_SUCCESS:
              return RespType.SUCCESS;
          case CODE_ERR:
              return RespType.ERR;
          case CODE_FILE_NOT_FOUND:
              return RespType.FILE_NOT_FOUND;
          case CODE_OUT_OF_MEMORY:
              return RespType.OUT_OF_MEMORY;
          default:
              return RespType.ERR;
      }
     }
    public static enum RespType {
       SUCCESS(CODE_SUCCESS),ERR(CODE_ERR),FILE_NOT_FOUND(CODE_FILE_NOT_FOUND),OUT_OF_MEMORY(CODE_OUT_OF_MEMORY);
       int code;
       RespType(int code){
           this.code = code;
       }

        public int getCode() {
            return code;
        }
    }

}
