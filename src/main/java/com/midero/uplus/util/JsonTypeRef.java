package com.midero.uplus.util;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Jackson type reference for JsonUtils.fromJsonSafe. Jackson reads the target type from the
 * subclass, so create it as an anonymous subclass, new JsonTypeRef<List<Foo>>() {}; without the
 * braces the elements come back as plain maps, lists, strings and numbers.
 */
public class JsonTypeRef<T> extends TypeReference<T> {
}
