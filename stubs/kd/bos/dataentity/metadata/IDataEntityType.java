// Stand-in of the host platform: data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
