// Stand-in for the platform's clickable control.
package kd.bos.form.control.events;

public interface ISuportClick {

	void addClickListener(ClickListener listener);

	void addItemClickListener(ItemClickListener listener);
}
