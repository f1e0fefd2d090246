/*
 * Holds a contact's name, address and label. An empty name or address is replaced with a localized
 * string, and non-empty values are trimmed, while an empty label is kept as given.
 */
package emailapp.compose;

import emailapp.lang.Localizer;
import emailapp.util.MailTextUtils;

final class SenderEntry {

	public SenderEntry(java.lang.String displayName, java.lang.String address, java.lang.String displayLabel) {
		name = MailTextUtils.isNullOrEmpty(displayName)? Localizer.getString(153) : displayName.trim();
		this.address = MailTextUtils.isNullOrEmpty(address)? Localizer.getString(152) : address.trim();
		this.label = MailTextUtils.isNullOrEmpty(displayLabel)? displayLabel : displayLabel.trim();
	}

	java.lang.String label;

	java.lang.String address;

	java.lang.String name;
}
