/*
 * Declares no methods, so implementing it requires nothing and adds no callbacks.
 */
package kd.svc.control.events;

public interface ThemeOperationBarListener {
}
