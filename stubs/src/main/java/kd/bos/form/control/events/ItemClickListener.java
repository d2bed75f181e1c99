// Stand-in for the platform's item-click listener.
package kd.bos.form.control.events;

public interface ItemClickListener {
}
