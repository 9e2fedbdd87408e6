package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.noserver.models.FFModel;

/**
 * A KeyValueObject implementation for {@code FFModel} instances.
 *
 * This class is needed because {@code KeyValueObject} returns generic objects and
 * {@code FFModelKeyValueObject} will return instances of {@code FFModel}.
 *
 * @see KeyValueObject
 * @see IFFModelKeyValueCursor
 * @see FFModelKeyValueCursor
 */
public class FFModelKeyValueObject extends KeyValueObject
{
	/**
	 * Also stores the type on the model itself, so value must be non-null.
	 */
	public FFModelKeyValueObject(String key, FFModel value, String type)
	{
		super(key, value, type);
		value.setDatabaseType(type);
	}

	@Override
	public FFModel getValue()
	{
		return (FFModel) super.getValue();
	}

}
