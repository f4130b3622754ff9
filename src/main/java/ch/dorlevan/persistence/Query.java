package ch.dorlevan.persistence;

import java.util.LinkedList;

/**
 * PoJo class to hold data for a query condition
 *
 *
 */
public final class Query {

	public Integer limit;

	public boolean ascending = true;

	public LinkedList<Criterion<?>> andConditions = new LinkedList<Criterion<?>>();

	public LinkedList<Criterion<?>> orConditions = new LinkedList<Criterion<?>>();

	/**
	 * Builds only the condition text, without WHERE. For AND A, B and OR C, D the result is "(A)
	 * AND (B) AND ( (C) OR (D) )". With nothing added it returns "". limit and ascending are not
	 * read here.
	 */
	public final String toSql() {
		StringBuilder bld = new StringBuilder();

		{
			for (int c = 0, len = andConditions.size(); c < len; ++c) {
				Criterion<?> ac = andConditions.get(c);

				if (c != 0) {
					bld.append(" AND ");
				}

				bld.append("(").append(ac.toSql()).append(")");
			}
		}

		{
			int len = orConditions.size();
			if (len > 0) {
				String ext = "";
				// The OR group is wrapped only after AND terms, so the ORs cannot escape the
				// preceding ANDs.
				if (bld.length() > 0) {
					bld.append(" AND ( ");
					ext = " )";
				}

				for (int i = 0; i < len; ++i) {
					Criterion<?> cr = orConditions.get(i);

					if (i != 0) {
						bld.append(" OR ");
					}

					bld.append("(").append(cr.toSql()).append(")");
				}

				bld.append(ext);
			}
		}

		return bld.toString();
	}

	/**
	 * Sets the query limit
	 *
	 * @param limit
	 */
	public final void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Includes a criterion as an "AND" condition
	 *
	 * @param crit
	 */
	public final void addAndCondition(Criterion<?> crit) {
		andConditions.add(crit);
	}

	/**
	 * Includes a criterion as an "OR" condition
	 *
	 * @param crit
	 */
	public final void addOrCondition(Criterion<?> crit) {
		orConditions.add(crit);
	}
}
