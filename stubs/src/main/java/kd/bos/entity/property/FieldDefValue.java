// Stand-in for the platform's field default value description.
package kd.bos.entity.property;

public class FieldDefValue {
}
