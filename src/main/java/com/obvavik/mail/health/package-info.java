/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.mail.health;

import org.jspecify.annotations.NullMarked;
