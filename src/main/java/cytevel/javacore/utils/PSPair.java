package cytevel.javacore.utils;

import java.io.Serializable;

/*
 * A helper pair class.
 */
public class PSPair<F, S> implements Comparable, Serializable {

	private static final long serialVersionUID = -2336975280028465473L;

	private F mFirst;
	private S mSecond;

	/**
	 * Constructs pair from two objects.
	 * 
	 * @param first is a first object.
	 * @param second is a second object.
	 */
	public PSPair(F first, S second) {
		mFirst = first;
		mSecond = second;
	}
	
	public F getFirst() {
		return mFirst;
	}

	public void setFirst(F first) {
		mFirst = first;
	}

	public S getSecond() {
		return mSecond;
	}
	public void setSecond(S second) {
		mSecond = second;
	}

	public String toString() {
		return "[" + mFirst + ", " + mSecond + "]";
	}

	/**
	 * Pairs are equal when their first components are, as hashCode and compareTo also look only at
	 * the first component.
	 */
	@Override
	public boolean equals(Object that) {
		return that instanceof PSPair && mFirst.equals(((PSPair) that).getFirst());
	}

	@Override
	public int hashCode() {
		// The hash comes from the first component only, and a null first throws.
		return mFirst.hashCode();
	}

	@Override
	public int compareTo(Object thatObject) {
		// Both first components must be Comparable and comparable to each other, otherwise a
		// ClassCastException follows.
		PSPair that = (PSPair) thatObject;
		// we will concentrate only in order by first component.
		Comparable thisComparable = (Comparable) this.getFirst();
		Comparable thatComparable = (Comparable) that.getFirst();
		return thisComparable.compareTo(thatComparable);
	}
}
