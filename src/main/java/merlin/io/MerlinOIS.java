package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;

import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.Warning;
import thunderheadeng.util.stat.ConstantCurve;

/** Reads a model written by MerlinIO, converting the objects of older files as it goes. */
public class MerlinOIS extends ObjectInputStream {
	/** Answers to the questions reading an older file may raise (each may throw CancellationException). */
	public static class DecisionMaker {
		/** Files before 1.04: use the new occupant profile defaults? */
		public BooleanSupplier pre104UseNewDefaults = () -> false;
		/** Files before 1.39 with forced separation: convert to the per-profile social distance? */
		public BooleanSupplier pre139ConvertToSocialDistance = () -> false;
	}

	/** The versions of the packages merlin.legacy.vNNNN, ascending: each holds classes as files up to that version wrote them. */
	private static final int[] LEGACY_VERSIONS = { 118, 147, 151 };

	private final int d_version;
	private final TaskProgress d_progress = new TaskProgress();
	private final List<Object[]> d_pre152Rooms = new ArrayList<>();
	private final List<Warning> d_warnings = new ArrayList<>();

	/**
	 * @param in the stream, positioned at the start of a model file
	 * @param skipVersion true if the stream holds no version (then it is taken as the current one)
	 * @param showProgress given the progress of the read, e.g. to show it
	 */
	public MerlinOIS(InputStream in, boolean skipVersion, Consumer<TaskProgress> showProgress) throws IOException {
		super(in);
		d_version = skipVersion ? MerlinIO.Version.curr().num : readInt();
		showProgress.accept(d_progress);
	}

	/** What reading the model changed in it. */
	public List<Warning> getWarnings() {
		return d_warnings;
	}

	/** True if the stream is a model file written before the version. */
	public static boolean isPrior(ObjectInputStream in, MerlinIO.Version version) {
		return in instanceof MerlinOIS && ((MerlinOIS) in).d_version < version.num;
	}

	/** Called by legacy rooms as they are replaced: after the read, their blockages become model blockages and the rooms that lost blockage faces are cleaned up. */
	public void addPre152Room(merlin.legacy.v0151.data.egress.geom.EgressRoom legacy, EgressRoom room, boolean needsCleanup) {
		d_pre152Rooms.add(new Object[] { legacy, room, needsCleanup });
	}

	/** In an older file, a class with a legacy twin of the lowest legacy version at or above the file's reads as that twin, whose readResolve gives today's object. */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		if (name.startsWith("merlin."))
			for (int v : LEGACY_VERSIONS) {
				if (d_version > v)
					continue;
				try {
					Class<?> twin = Class.forName(String.format("merlin.legacy.v%04d.%s", v, name.substring(7)), false, MerlinOIS.class.getClassLoader());
					if (Serializable.class.isAssignableFrom(twin))
						return twin;
				} catch (ClassNotFoundException e) {
					// no twin at this version
				}
			}
		return super.resolveClass(desc);
	}

	/** Reads the model, its topology, and converts what older versions stored differently. */
	public MerlinData readModel(DecisionMaker decisions) throws IOException, ClassNotFoundException {
		if (d_version > MerlinIO.Version.curr().num)
			throw new MerlinIO.BadVersionException(String.format(Intl.intl("The file was written by a newer version (file version %d, this program reads up to %d)."),
					d_version, MerlinIO.Version.curr().num));
		MerlinData md = (MerlinData) readObject();
		List<IEgressObj> objs = MerlinIO.topoObjects(md);
		d_progress.reset(objs.size());
		int n = 0;
		for (IEgressObj obj : objs) {
			obj.readTopology(this);
			d_progress.setProgress(++n);
		}
		List<EgressRoom> toClean = new ArrayList<>();
		for (Object[] entry : d_pre152Rooms) {
			merlin.legacy.v0151.data.egress.geom.EgressRoom legacy = (merlin.legacy.v0151.data.egress.geom.EgressRoom) entry[0];
			if ((Boolean) entry[2])
				toClean.add((EgressRoom) entry[1]);
			for (EgressBlockage b : legacy.d_blockages.values())
				md.blockages.add(b.fromLegacy(legacy));
			if (!legacy.d_blockages.isEmpty())
				d_warnings.add(new Warning(Intl.intl("Obstructions converted"), String.format(
						Intl.intl("The obstructions of room \"%s\" are now separate obstruction objects."), legacy.getName())));
		}
		EgressRoom.cleanup(md, toClean);
		if (d_version < MerlinIO.Version.VER_0139.num && md.simParams.forceSeparation && decisions.pre139ConvertToSocialDistance.getAsBoolean()) {
			// the profiles keep the model's separation distance instead
			for (OccProfile prof : md.profiles.flatten(OccProfile.class))
				if (prof.getProfParent() == null)
					prof.setProperty(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve(md.simParams.socialDistance));
			md.simParams.forceSeparation = false;
		}
		return md;
	}
}
