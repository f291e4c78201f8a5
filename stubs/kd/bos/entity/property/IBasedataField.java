// Stand-in of the host platform: marker of a base-data (reference) field.
package kd.bos.entity.property;

public interface IBasedataField {
}
