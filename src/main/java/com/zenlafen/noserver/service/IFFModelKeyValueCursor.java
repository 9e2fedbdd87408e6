package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.service.ServiceException;

/**
 * An IKeyValueCursor for {@code FFModel} instances.
 *
 * This interface is needed because {@code IKeyValueCursor} returns generic objects and
 * {@code IFFModelKeyValueCursor} will return instances of {@code FFModel}.
 *
 * @see IKeyValueCursor
 * @see FFModelKeyValueCursor
 * @see FFModelKeyValueObject
 */
public interface IFFModelKeyValueCursor extends IKeyValueCursor
{
	/**
	 * Narrows the return type of next() so callers get FFModel values without casting.
	 */
	public FFModelKeyValueObject next() throws ServiceException;
}
