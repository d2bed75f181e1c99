// Stand-in for the platform's control tips: a tip text shown beside a control.
package kd.bos.entity;

import java.io.Serializable;

public class Tips implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
