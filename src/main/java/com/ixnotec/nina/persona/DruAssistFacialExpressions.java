package com.ixnotec.nina.persona;

/**
 * The faces the persona shows; the {@link NinaBar} picks one for each of its states.
 */
public enum DruAssistFacialExpressions {
	/** Shown, waiting (limbo, text input). */
	PersonaIdle,
	/** Busy before listening: connecting or waiting for the engine. */
	Energy,
	/** Listening, quiet. */
	Listening2,
	/** Listening while the user speaks. */
	ListeningEnergy,
	/** Waiting for the interpretation. */
	Processing,
	/** A response arrived. */
	Success,
	/** The response matched an upset-mood intent. */
	Upset,
	/** Asleep. */
	Sleeping
}
