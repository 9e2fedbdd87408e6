/*
 * Adapts a generic key-value cursor so that each value comes back as an FFModel, converted by the
 * MainAppDataService singleton. next performs the conversion, and every other method forwards
 * straight to the wrapped cursor.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.models.FFModel;

/**
 * A KeyValueCursor implementation for {@code FFModel} instances.
 *
 * This class is needed because {@code KeyValueCursor} returns generic objects and
 * {@code FFModelKeyValueCursor} will return instances of {@code FFModel}.
 *
 * @see IKeyValueCursor
 * @see IFFModelKeyValueCursor
 */
public class FFModelKeyValueCursor implements IFFModelKeyValueCursor
{
	private IKeyValueCursor delegate;

	public FFModelKeyValueCursor(IKeyValueCursor delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public FFModelKeyValueObject next() throws ServiceException
	{
		KeyValueObject nextKV = delegate.next();
		// A null from the delegate is passed through without any conversion.
		if (nextKV == null)
		{
			return null;
		}
		MainAppDataService instance = MainAppDataService.getInstance();
		FFModel ffModel;
		// Bad-request and internal-server errors are wrapped in unchecked exceptions, because next
		// declares only ServiceException, which is rethrown unchanged.
		try {
			ffModel = instance._getFFModelFromKeyValueObject(nextKV);
		} catch (FFHttpExceptionBadRequest e) {
            throw new RuntimeException(e); 
        } catch (ServiceException e) {
            throw e; 
        } catch (FFHttpExceptionInternalServerError e) {
            throw new RuntimeException(e); 
        }
		// The key and type are copied from the source pair, and the FFModelKeyValueObject
		// constructor sets that type on the model as its database type.
		return new FFModelKeyValueObject(nextKV.getKey(), ffModel, nextKV.getType());
	}

	@Override
	public boolean hasNext()
	{
		return delegate.hasNext();
	}

	@Override
	public void close()
	{
		delegate.close();
	}

	@Override
	public long lastUsed()
	{
		return delegate.lastUsed();
	}

	@Override
	public boolean isClosed()
	{
		return delegate.isClosed();
	}

	@Override
	public String getDescription()
	{
		return delegate.getDescription();
	}

	@Override
	public void setDescription(String description)
	{
		delegate.setDescription(description);
	}

}
