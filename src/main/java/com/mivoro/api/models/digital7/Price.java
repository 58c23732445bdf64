/*
 * Maps a price element whose children are all optional, so a missing onSale reads as false.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Element;

public class Price {
	@Element(required=false)
	public String value;
	@Element(required=false)
	public boolean onSale;
	@Element(required=false)
	public String currency;
	@Element(required=false)
	public String formattedPrice;
}
