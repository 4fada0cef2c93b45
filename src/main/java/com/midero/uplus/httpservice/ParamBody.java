package com.midero.uplus.httpservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "body" part of the request JSON; it carries nothing and is written as {}. The class
 * annotation lets Jackson write it although it has no properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamBody {
}
