/*
 * Declares SponsorFragment as an empty class with no members or supertype.
 */
package org.fenvotra.dailystudy.ui

class SponsorFragment
