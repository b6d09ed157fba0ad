/*
 * Wraps a named server connection described by a Vector whose slots follow the VEC_*_INDEX
 * constants. getFolders loads the source tree, applies the filter for the current user's
 * out-for-edit files, and turns the top-level members into SolroTor_RemoteDir roots. getCRs turns
 * change request records into SolroTor_CR objects. Both pass this same server vector to every
 * child they create. An UnmarshalException is reported with the INCOMPATIBLE message, and any
 * other failure with its own message, each as TeamException code -6.
 */
package com.solrotor.eclipse.core.containers;

import java.rmi.UnmarshalException;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

public class SolroTor_Server implements IAdaptable
{
	/**
	 * These are the slot positions in the server vector read by SolroTor_CR and
	 * SolroTor_RemoteFile; equals below and SolroTor_RemoteDir.buildName use the same positions as
	 * literal numbers.
	 */
	public static int VEC_SERVER_HOST_INDEX = 0;
	public static int VEC_SERVER_PORT_INDEX = 1;
	public static int VEC_USER_NAME_INDEX = 2;
	public static int VEC_PROJECT_INDEX = 3;
	public static int VEC_GENERIC_INDEX = 4;
	private Vector serverVector;
	private String name;
	/**
	 * Compared in equals, so two servers with the same name but different view flags are not
	 * equal.
	 */
	private boolean viewFlag = false;
	public static final String INCOMPATIBLE = "Version Exception: Your SolroTor-Eclipse plugin version does not\n"
			+ "correlate with the SolroTor server version.\n\n" + "Please check the site -\n"
			+ "    http://www.scmvendor.example/eclipse/plugins/index.html\n\n"
			+ "for the version correlation table, or contact SolroTor support for\n" + "further assistance.";

	public SolroTor_Server(final String name, final Vector values)
	{
		super();
		this.serverVector = values;
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public Object[] getFolders() throws TeamException
	{
		try
		{
			// The order is fixed: load the tree, then apply the filter built from the files out
			// for edit, and only after that read the top-level members.
			SpectrumSCM_TreeWrapper.loadSourceTree(this.serverVector);

			final Vector edits = SpectrumSCM_FileWrapper.getFilesOutForEdit(this.serverVector);
			SpectrumSCM_TreeWrapper.applyFilterForUserEdits(edits);

			final Vector in = SpectrumSCM_TreeWrapper.getMembers(this.serverVector);
			final SolroTor_RemoteDir[] result = new SolroTor_RemoteDir[in.size()];
			for (int i = 0; i < in.size(); i++)
			{
				final Vector val = (Vector) in.get(i);
				// A null parent marks each directory as a root of the remote tree.
				result[i] = new SolroTor_RemoteDir(val, this.serverVector, null);
			}
			return result;
		}
		catch (final java.rmi.UnmarshalException ie)
		{
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, INCOMPATIBLE, ie));
		}
		catch (final Exception e)
		{
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
	}

	/**
	 * Each CR record becomes a SolroTor_CR that shares this server vector.
	 */
	public Object[] getCRs() throws TeamException
	{
		try
		{
			final Vector in = SpectrumSCM_CRWrapper.getCRs(this.serverVector);

			final SolroTor_CR[] result = new SolroTor_CR[in.size()];
			for (int i = 0; i < in.size(); i++)
			{
				final Vector val = (Vector) in.get(i);
				result[i] = new SolroTor_CR(val, this.serverVector);
			}
			return result;
		}
		catch (final java.rmi.UnmarshalException marshalEx)
		{
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, INCOMPATIBLE, marshalEx));
		}
		catch (final Exception e)
		{
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
	}

	public Vector getServerVector()
	{
		return this.serverVector;
	}

	public void setViewFlag(final boolean flag)
	{
		this.viewFlag = flag;
	}

	public boolean getViewFlag()
	{
		return this.viewFlag;
	}

	@Override
	public Object getAdapter(final Class adapter)
	{
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof SolroTor_Server))
		{
			return false;
		}

		final SolroTor_Server svr = (SolroTor_Server) obj;
		// The key is user@host:port built from slots 2, 0 and 1, each cast to String.
		String svrname = (String) svr.serverVector.get(2) + "@";
		svrname += (String) svr.serverVector.get(0) + ":" + (String) svr.serverVector.get(1);
		final boolean status1 = SpectrumSCM_AuthManager.getLoginStatus(svrname);
		if (!status1)
		{
			return false;
		}
		if (svr.name.equals(this.name) && svr.viewFlag == this.viewFlag)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
