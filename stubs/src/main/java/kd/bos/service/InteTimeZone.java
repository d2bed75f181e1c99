// Stand-in for the platform's time-zone settings: the kinds of time-zone conversion.
package kd.bos.service;

public class InteTimeZone {

	public enum TransType {
		None(0), UserTimeZone(1);

		private final int value;

		TransType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
