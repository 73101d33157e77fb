// Stand-in for the runtime's localisation: each method of the interface returns its @RuString text
// with {0}, {1}... filled from the call's arguments.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(RuString.class).value(),
                        args == null ? new Object[0] : args)));
    }

}
