/*
 * Stands in for the host platform: an exact decimal amount. Each operation returns a new amount.
 */
package com.hisun.atc.common;

import java.math.BigDecimal;

public class HiAmt {
	private final BigDecimal value;

	public HiAmt(int value) {
		this.value = BigDecimal.valueOf(value);
	}

	public HiAmt(String value) {
		this.value = new BigDecimal(value);
	}

	private HiAmt(BigDecimal value) {
		this.value = value;
	}

	public HiAmt add(HiAmt... amts) {
		BigDecimal sum = value;
		for (HiAmt amt : amts) {
			sum = sum.add(amt.value);
		}
		return new HiAmt(sum);
	}

	public HiAmt sub(HiAmt amt) {
		return new HiAmt(value.subtract(amt.value));
	}

	public int compareTo(HiAmt amt) {
		return value.compareTo(amt.value);
	}

	public String toString() {
		return value.toPlainString();
	}
}
