// Stand-in for the platform's control tips: the tips shown beside a control; none are set here.
package kd.bos.entity;

import java.io.Serializable;

public class Tips implements Serializable {

	private static final long serialVersionUID = 1L;
}
