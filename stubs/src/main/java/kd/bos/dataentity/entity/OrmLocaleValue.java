// Stand-in for the platform's localised value: its text in the current language.
package kd.bos.dataentity.entity;

public interface OrmLocaleValue {

	String getLocaleValue();
}
