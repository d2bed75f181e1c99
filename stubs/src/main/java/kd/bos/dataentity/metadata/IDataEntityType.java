// Stand-in for the platform's data entity type: a named type stored in a table (its alias).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();

	String getAlias();

	IDataEntityType getParent();
}
