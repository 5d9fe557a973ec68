/*
 * The film categories of the catalogue, one pager page each, in page order. A category's code is
 * the genre id of the search service, looked up in the genres_codes resource for the page title,
 * and its clause is the part of the search query that selects the category.
 */
package ru.quasatec.util;

public enum ZonaCategory {
	ALL(0),
	ACTION(3),
	COMEDY(6),
	DRAMA(8),
	FANTASY(2),
	THRILLER(4),
	ADVENTURE(10),
	CARTOON(14),
	HORROR(1);

	private int mCode;

	ZonaCategory(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	public String getClause() {
		return this == ALL ? "(*:*)" : "(genreId:" + mCode + ")";
	}
}
