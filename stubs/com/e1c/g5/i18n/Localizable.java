// Stand-in for the runtime's localisation: marks an interface of localized messages.
package com.e1c.g5.i18n;

public @interface Localizable {
}
