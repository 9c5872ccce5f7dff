package com.es.es702lib;

/**
 * 自定义 R 类
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int es_702_lib_name = 0x7f100059;
        public static final int key1 = 0x7f100064;

        private string() {
        }
    }

    public static final class raw {
        public static final int k = 0x7f0f0000;

        private raw() {
        }
    }

}
