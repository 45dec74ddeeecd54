/*
 * Compares two lists of models as sorted sequences and reports, through callbacks, which items
 * only the first list has, which only the second has, and which both share.
 */
package cytevel.javacore.utils;

import cytevel.javacore.models.IModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MergeUtils<T extends IModel> {

	public interface IDifference<T> {
	    public void first_diff_second(T item);
	    public void second_diff_first(T item);
	    public void intersection(T item1, T item2);
	}

	private Comparator<T> defaultComparator = new Comparator<T>() {
		@Override
		public int compare(T o1, T o2) {
			return o1.compareTo(o2);
		}
	};

	public MergeUtils() {
	}

	/**
	 * Uses the items' own compareTo as the ordering.
	 */
	public void difference(List<T> list1, List<T> list2, IDifference<T> df) {
		difference(list1, list2, defaultComparator, df);
	}

	/**
	 * Sorts both caller lists in place, then walks them side by side, so callbacks come in
	 * ascending order. Example: [1,3,4] and [3,5] give first_diff_second(1), intersection(3,3),
	 * first_diff_second(4), then second_diff_first(5) from the tail. Equal items are paired one to
	 * one, so [2,2] against [2] gives one intersection and one first_diff_second.
	 */
	public void difference(List<T> list1, List<T> list2,
			Comparator<T> comparator, IDifference<T> df) {
		Collections.sort(list1, comparator);
		Collections.sort(list2, comparator);
		int ilen = list1.size();
		int jlen = list2.size();
		int i = 0, j = 0;
		while (i < ilen && j < jlen) {
			T item1 = list1.get(i);
			T item2 = list2.get(j);
			int dif = comparator.compare(item1, item2);
			if (dif == 0) {
				++i;
				++j;
				df.intersection(item1, item2);
			} else if (dif < 0) {
				++i;
				df.first_diff_second(item1);
			} else {
				++j;
				df.second_diff_first(item2);
			}
		}
		for (T item : list1.subList(i, ilen))
			df.first_diff_second(item);
		for (T item : list2.subList(j, jlen))
			df.second_diff_first(item);
	}

}
