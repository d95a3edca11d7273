package com.renvezo.db;

/**
 * Base of the models that TableMapper maps to tables. It declares no public instance field, so
 * it adds no column to them.
 */
public class BaseModel {
}
