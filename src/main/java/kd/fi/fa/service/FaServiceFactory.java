/*
 * Hands out the module's services by name: each call gives a new instance of the service registered
 * under that name; an unknown name throws.
 */
package kd.fi.fa.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.fa.business.service.upgrade.FinCardManageSplitUpService;

public class FaServiceFactory {

    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put("FinCardManageSplitUpService", FinCardManageSplitUpService::new);
    }

    public static Object getService(String name) {
        Supplier<Object> supplier = SERVICES.get(name);
        if (supplier == null) {
            throw new IllegalArgumentException("no service registered under the name " + name);
        }
        return supplier.get();
    }
}
