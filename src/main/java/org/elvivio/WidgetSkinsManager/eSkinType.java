/*
 * Three skin categories: official, beta and user.
 */
package org.elvivio.WidgetSkinsManager;

public enum eSkinType
{
	OFFICIAL,
	BETA,
	USER
};
