/*
 * Stands in for the host platform's Chinese script converter: hands simplified to traditional
 * conversion to the opencc4j library.
 */
package kd.bos.lang;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public final class STConverter {

    private STConverter() {
    }

    public static String sc2tc(String text) {
        return ZhConverterUtil.toTraditional(text);
    }
}
