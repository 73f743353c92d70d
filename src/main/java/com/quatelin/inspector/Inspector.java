package com.quatelin.inspector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Checks {@link Inspectable}s against a list of {@link Criteria}. The results
 * map each inspected item to the criteria it matched; an empty map means
 * nothing matched.
 */
public abstract class Inspector {

	/**
	 * Checked in the order added, which decides the single criteria stopOnFirst reports.
	 */
	private List<Criteria> criteria = new Vector<Criteria>();

	public void addCriteria(Criteria criteria) {
		this.criteria.add(criteria);
	}

	/**
	 * Checks the item itself, not what it contains.
	 *
	 * @param stopOnFirst stop at the first criteria that matches
	 */
	public Map<Inspectable, List<Criteria>> shallowInspect(Inspectable inspectable, boolean stopOnFirst) throws Exception {
		// A LinkedHashMap keeps items in the order they were added.
		Map<Inspectable, List<Criteria>> result = new LinkedHashMap<Inspectable, List<Criteria>>();
		List<Criteria> matched = new ArrayList<Criteria>();
		for (Criteria c : criteria) {
			// matches checks the criteria's whole post chain, not only the criteria itself.
			if (c.matches(inspectable)) {
				matched.add(c);
				if (stopOnFirst)
					break;
			}
		}
		// An item that matched nothing is left out, so there is never a key with an empty list.
		if (matched.size() > 0)
			result.put(inspectable, matched);
		return result;
	}

	/**
	 * Checks the item and what it contains.
	 *
	 * @param stopOnFirst stop at the first criteria that matches
	 */
	public abstract Map<Inspectable, List<Criteria>> deepInspect(Inspectable inspectable, boolean stopOnFirst) throws Exception;
}
