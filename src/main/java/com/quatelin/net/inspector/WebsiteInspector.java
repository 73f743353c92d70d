/*
 * Provides a website inspector whose deep inspection never yields nested results.
 */
package com.quatelin.net.inspector;

import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.Inspectable;
import com.quatelin.inspector.Inspector;

import java.util.List;
import java.util.Map;

public class WebsiteInspector extends Inspector {

	/**
	 * Returns null for every input and ignores stopOnFirst, so callers must handle a null map
	 * rather than an empty one.
	 */
	@Override
	public Map<Inspectable, List<Criteria>> deepInspect(Inspectable inspectable, boolean stopOnFirst) throws Exception {
		// websites have no deep inspection
		return null;
	}

}
