/*
 * Each with() call replaces the kit list; getKit returns the first kit of the asked type.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric, which is not served: it keeps the kits the app starts it with, so that a
 * kit can find its running instance. Nothing is sent anywhere.
 */
public class Fabric {
    private static final List<Object> kits = new ArrayList<Object>();

    public static synchronized Fabric with(Context context, Object... newKits) {
        kits.clear();
        for (Object kit : newKits) {
            kits.add(kit);
        }
        return new Fabric();
    }

    public static synchronized <T> T getKit(Class<T> type) {
        for (Object kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
