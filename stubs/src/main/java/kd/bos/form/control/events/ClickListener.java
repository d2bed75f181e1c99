// Stand-in for the platform's click listener.
package kd.bos.form.control.events;

public interface ClickListener {

	default void beforeClick(BeforeClickEvent evt) {
	}

	default void click(ClickEvent evt) {
	}
}
