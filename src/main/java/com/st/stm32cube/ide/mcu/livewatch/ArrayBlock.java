package com.st.stm32cube.ide.mcu.livewatch;

/**
 * Block of the elements from..to (inclusive) of a large array; it shares the array's GDB variable
 * and its elements are listed by index range.
 */
public class ArrayBlock extends Expression {
	/**
	 * Both ends are inclusive: the block [200..249] holds 50 elements.
	 */
	private int fromIndex;
	private int toIndex;

	public ArrayBlock(String expression, Expression parent, int fromIndex, int toIndex) {
		super(expression, parent);
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}

}
