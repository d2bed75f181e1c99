// Stand-in for the platform's integer editor.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
