// Stand-in for the integration cloud's resource service IscResourceService (importResource), reached through
// DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResource", dtsText).
// Each import is kept as a row of entity "host_isc_resource": content (the dts text), length, createtime.
package host.dispatch;

public class IscResourceService {

    public static final String ENTITY = "host_isc_resource";

    public String importResource(String dtsContent) {
        DispatchRecords.save(ENTITY, DispatchRecords.values(
                "content", dtsContent,
                "length", dtsContent == null ? 0 : dtsContent.length()));
        return DispatchRecords.answer(true, "", null);
    }
}
