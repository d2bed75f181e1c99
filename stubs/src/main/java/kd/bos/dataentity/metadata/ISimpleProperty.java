// Stand-in for the platform's simple (single-column) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
