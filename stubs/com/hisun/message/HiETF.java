/*
 * Stands in for the host platform: a named tree node of the message body, holding a value and
 * child nodes in the order they were added.
 */
package com.hisun.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {
	private final String name;
	private String value;
	private final List<HiETF> children = new ArrayList<>();

	public HiETF(String name) {
		this.name = name;
	}

	public HiETF getChildNode(String name) {
		for (HiETF child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getChildValue(String name) {
		HiETF child = getChildNode(name);
		return child == null ? null : child.value;
	}

	public void setChildValue(String name, String value) {
		HiETF child = getChildNode(name);
		(child == null ? appendNode(name) : child).value = value;
	}

	public HiETF appendNode(String name) {
		HiETF child = new HiETF(name);
		children.add(child);
		return child;
	}

	public String toString() {
		return name + (value == null ? "" : "=" + value) + (children.isEmpty() ? "" : children.toString());
	}
}
