package com.midero.uplus.model;

import java.io.Serializable;

/**
 * An index entry of a problem. ProblemEntity only stores and returns these as an array; nothing
 * reads into one.
 */
public class ProblemIndex implements Serializable {

	private static final long serialVersionUID = 1L;
}
