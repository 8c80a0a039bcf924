/*
 * Empty abstract base type that AntibioticsProviderDao extends.
 */
package com.melteto.provider.dao;

public abstract class BaseProviderDao {


}
