/*
 * Holds a decoded tabular result: a status, an optional error text and, per blob, a list of rows
 * with that blob's column ids and per-column multilang flags. The arrays blobs, colIds and
 * multilangs run in parallel, indexed by blob number. BinDataSerializer fills them by writing the
 * package-private fields directly. Each thread gets its own serializer through the thread-local
 * held here. equals and hashCode compare the contents deeply, row by row, so nested arrays count
 * by value.
 */
package ch.dorlevan.nxdroid.core.bindata;

import ch.dorlevan.util.Strings;

import com.dyuproject.protostuff.Schema;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BinData
{
	/**
	 * A thread-local serializer instance
	 */
	private static final ThreadLocal<BinDataSerializer> serializerHolder = new ThreadLocal<BinDataSerializer>()
	{
		@Override
		protected final BinDataSerializer initialValue()
		{
			// Built lazily on the first get() in each thread, so a thread gets the same instance
			// on every later call.
			return new BinDataSerializer();
		}
	};

	/**
	 * Returns a serializer for this class instance
	 */
	public static <BinData> Schema<BinData> getSerializer()
	{
		return (Schema<BinData>) serializerHolder.get();
	}

	public static enum Status
	{
	    OK(0),
	    NOT_FOUND(1),
	    ERROR(2),
	    INCOMPLETE_DATA(3);

		int code;

		Status(int c)
		{
			code = c;
		}

		/**
		 * Unknown codes give null, so a decoded status can be null; equals compares with != and
		 * hashCode maps null to 0.
		 */
		public static Status fromCode(int c)
		{
			switch(c){
				case 0:
					return OK;
				case 1:
					return NOT_FOUND;
				case 2:
					return ERROR;
				case 3:
					return INCOMPLETE_DATA;
				default:
					return null;
			}
		}
	}
	
	String error;
	Status status;

	/**
	 * One list of rows per blob, and each row holds one value per column; a slot stays null when
	 * the stream gave no rows for that blob.
	 */
	List<Object[]>[] blobs;

	String[][] colIds;

	/**
	 * Left out of hashCode but compared in equals.
	 */
	transient boolean[][] multilangs;

	private transient Map<String, Integer>[] fieldIndexes;

	public BinData()
	{
		fieldIndexes=null;
		status=Status.OK;
		blobs=null;
		colIds=null;
		multilangs=null;
	}
	
	/**
	 * Valid n runs from 0 to blobs.length-1; with 2 blobs, both n=2 and n=-1 throw.
	 */
	final void checkBlob(int n) throws BinDataException
	{
		if(blobs==null)
			throw new BinDataException("There are no blobs in this BinData");
		if(n<0 || n>=blobs.length)
			throw new BinDataException(Strings.format("BinData number of blobs is %1$d but tried to modify blob #%2$d", blobs.length, n));
	}

	public final int blobCount()
	{
		return blobs!=null ? blobs.length : 0;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BinData other = (BinData) obj;
		if (error == null ? other.error != null : !error.equals(other.error))
			return false;
		if (status != other.status)
			return false;
		// Each per-blob loop below runs over this instance's blob count, from the last blob down.
		final int nBlobs=blobCount();
		if((colIds==null)!=(other.colIds==null))
			return false;
		if(colIds!=null && other.colIds!=null)
		{
			if(colIds.length!=other.colIds.length)
				return false;
			for(int i=nBlobs-1; i>=0; --i)
			{
				if(!Arrays.equals((Object[])colIds[i], other.colIds[i]))
					return false;
			}
		}
		if((multilangs==null)!=(other.multilangs==null))
			return false;
		if(multilangs!=null && other.multilangs!=null)
		{
			if(multilangs.length!=other.multilangs.length)
				return false;
			for(int i=nBlobs-1; i>=0; --i)
			{
				if(!Arrays.equals(multilangs[i], other.multilangs[i]))
					return false;
			}
		}
		if((blobs==null)!=(other.blobs==null))
			return false;
		if(blobs!=null && other.blobs!=null)
		{
			if(blobs.length!=other.blobs.length)
				return false;
			for(int i=nBlobs-1; i>=0; --i)
			{
				List<Object[]> thisBlob=blobs[i];
				List<Object[]> otherBlob=other.blobs[i];
				if((thisBlob==null)!=(otherBlob==null))
					return false;
				if(thisBlob!=null)
				{
					// Sizes are checked first, then both lists are walked in step.
					if(thisBlob.size()!=otherBlob.size())
						return false;
					Iterator<Object[]> itThis=thisBlob.iterator();
					Iterator<Object[]> itOther=otherBlob.iterator();
					while(itThis.hasNext() && itOther.hasNext())
					{
						// deepEquals compares nested string arrays, id arrays and byte arrays by
						// content.
						if(!Arrays.deepEquals((Object[])itThis.next(), (Object[])itOther.next()))
							return false;
					}
					if(itThis.hasNext()!=itOther.hasNext())
						return false;
				}
			}
		}
		return true;
	}

	@Override
	public final int hashCode()
	{
		int result = 1;
		// The factor-31 chain takes colIds, blobs, error and status in that order.
		result = 31 * result + Arrays.deepHashCode(colIds);
		result = 31 * result + blobsHashCode(blobs);
		result = 31 * result + ((error == null) ? 0 : error.hashCode());
		result = 31 * result + (status==null? 0 : status.hashCode());
		return result;
	}

	private static int blobsHashCode(List<Object[]>[] blobs)
	{
		if(blobs==null)
			return 0;
		int result=1;
		for(List<Object[]> blob : blobs)
		{
			// A null blob adds 0 and an empty list adds 1, so they hash apart, just as equals
			// tells them apart.
			int h=0;
			if(blob!=null)
			{
				h=1;
				for(Object[] row : blob)
					h=31*h+Arrays.deepHashCode(row);
			}
			result=31*result+h;
		}
		return result;
	}
}
