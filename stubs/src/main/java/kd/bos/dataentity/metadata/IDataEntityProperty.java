// Stand-in for the platform's IDataEntityProperty: a property name and its value type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class getPropertyType();
}
