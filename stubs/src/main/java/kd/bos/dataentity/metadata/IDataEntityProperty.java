// Stand-in for the platform's data entity property: a named property stored in a column (its alias).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();

	String getAlias();

	int getOrdinal();

	IDataEntityType getParent();
}
