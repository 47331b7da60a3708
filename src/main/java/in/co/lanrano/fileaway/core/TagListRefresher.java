package in.co.lanrano.fileaway.core;

import in.co.lanrano.fileaway.FaBrowseCards;

/**
 * Built after a tag is saved: reloads the tag list that FaBrowseCards.search reads.
 */
public final class TagListRefresher {

	public TagListRefresher() {
		FaBrowseCards.getTags();
	}
}
