// Stand-in for the platform's IDataEntityType: an entity type known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
