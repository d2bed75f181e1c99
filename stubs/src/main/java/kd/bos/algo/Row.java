// Stand-in for the platform's data set row: values by column index.
package kd.bos.algo;

public interface Row {

	Object get(int index);
}
