/*
 * Holds one change request decoded from a positional record vector and makes it available to the
 * Eclipse adapter framework. The constructor unpacks the fields by fixed index. getMembers later
 * turns the nested file records into SolroTor_CRFile children that point back to this request. The
 * server vector is stored as the same object the caller passed, and getProject reads the project
 * from it using the index constant on SolroTor_Server.
 */
package com.solrotor.eclipse.core.containers;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

public class SolroTor_CR implements IAdaptable
{

	public int number;
	public String name;
	public String header;
	public String description;
	public String creator;
	public String createDate;
	public String createPhase;
	public String currentPhase;
	public HashMap attribs;
	public Vector files;
	private boolean inTestingState;
	private Vector server;

	/**
	 * val must hold at least eleven elements in this order: an Integer number, seven Strings
	 * (name, header, description, creator, create date, create phase, current phase), a HashMap, a
	 * Vector of file records and a Boolean testing flag; a short or mistyped record throws here.
	 */
	public SolroTor_CR(final Vector val, final Vector server)
	{
		super();
		this.number = ((Integer) val.get(0)).intValue();
		this.name = (String) val.get(1);
		this.header = (String) val.get(2);
		this.description = (String) val.get(3);
		this.creator = (String) val.get(4);
		this.createDate = (String) val.get(5);
		this.createPhase = (String) val.get(6);
		this.currentPhase = (String) val.get(7);
		this.attribs = (HashMap) val.get(8);
		this.files = (Vector) val.get(9);
		this.server = server;
		this.inTestingState = ((Boolean) val.get(10)).booleanValue();
	}

	/**
	 * Each file record becomes a SolroTor_CRFile with this CR as parent; any failure, a
	 * malformed record included, is rethrown as TeamException code -6.
	 */
	public Object[] getMembers() throws TeamException
	{
		try
		{
			// An empty file list gives a fresh zero-length array, so callers can iterate without a
			// null check.
			if (files.size() == 0)
			{
				return new Object[0];
			}

			final Object[] result = new Object[files.size()];
			for (int i = 0; i < files.size(); i++)
			{
				final Vector val = (Vector) files.get(i);
				result[i] = new SolroTor_CRFile(val, this);
			}
			return result;
		}
		catch (final Exception e)
		{
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
	}

	public String getName()
	{
		return this.name;
	}

	public String getHeader()
	{
		return this.header;
	}

	public String getCurrentPhase()
	{
		return this.currentPhase;
	}

	public HashMap getAttributes()
	{
		return this.attribs;
	}

	public Vector getServer()
	{
		return this.server;
	}

	public int getNumber()
	{
		return this.number;
	}

	@Override
	public Object getAdapter(final Class adapter)
	{
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * True as soon as the file list has one record, without checking that the records parse, so
	 * getMembers can still throw after this returns true.
	 */
	public boolean hasChildren()
	{
		if (this.files.size() == 0)
			return false;

		return true;
	}

	public boolean inTestingState()
	{
		return this.inTestingState;
	}

	/**
	 * VEC_PROJECT_INDEX is 3, so this reads the fourth slot of the shared server vector and casts
	 * it to String.
	 */
	public String getProject()
	{
		return (String) this.server.get(SolroTor_Server.VEC_PROJECT_INDEX);
	}
}
