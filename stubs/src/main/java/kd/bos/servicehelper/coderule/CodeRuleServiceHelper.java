// Stand-in for the platform's code-rule helper (kd.bos.servicehelper.coderule.CodeRuleServiceHelper): a running number per entity.
// Numbers are the entity name's initials in upper case followed by six digits, e.g. tsate_declare_record -> "TDR000001".
package kd.bos.servicehelper.coderule;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<DynamicObject, String> DRAWN = new IdentityHashMap<>();

    /**
     * The obj and orgId arguments are ignored here, and every entity name gets a rule. The
     * platform instead looks up the code rule set up for the entity, so numbers from this stub
     * never follow a configured pattern.
     */
    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entityName);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        return draw(rule.getEntityName(), obj);
    }

    /** The service form handed out by ServiceFactory. */
    public static ICodeRuleService service() {
        return new ICodeRuleService() {
            @Override
            public String getNumber(String entityName, DynamicObject obj, String orgId) {
                return draw(entityName, obj);
            }

            @Override
            public String readNumber(String entityName, DynamicObject obj, String orgId) {
                synchronized (DRAWN) {
                    String drawn = obj == null ? null : DRAWN.get(obj);
                    if (drawn != null) {
                        return drawn;
                    }
                }
                return format(entityName, counter(entityName).get() + 1);
            }
        };
    }

    /** Starts every sequence again (host.Run calls it before a run). */
    public static void clear() {
        COUNTERS.clear();
        synchronized (DRAWN) {
            DRAWN.clear();
        }
    }

    private static String draw(String entityName, DynamicObject obj) {
        String number = format(entityName, counter(entityName).incrementAndGet());
        if (obj != null) {
            synchronized (DRAWN) {
                DRAWN.put(obj, number);
            }
        }
        return number;
    }

    private static AtomicLong counter(String entityName) {
        return COUNTERS.computeIfAbsent(String.valueOf(entityName), k -> new AtomicLong());
    }

    private static String format(String entityName, long n) {
        StringBuilder prefix = new StringBuilder();
        for (String part : String.valueOf(entityName).split("_")) {
            if (!part.isEmpty()) {
                prefix.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return prefix + String.format("%06d", n);
    }
}
