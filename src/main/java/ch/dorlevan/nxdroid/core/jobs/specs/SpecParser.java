/*
 * Turns an XML test definition into a JobSpec tree by stepping an XmlPullParser through it, using
 * element depth and the first attribute of each field element to tell contexts apart. parse builds
 * the parser and hands it to parseJob, which walks the whole document once. When parseJob reaches
 * the activeTasks fields, it runs a nested loop on the same parser, and it passes each task-type
 * field to a per-type parser that consumes events up to that field's end tag. All of these methods
 * share one parser cursor, so each must leave it where the caller's loop will next call next().
 * Scalar values are read through parseText, which expects a value child element.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.NetDirection;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SpecParser
{
	/**
	 * Receives the unknown-direction and technology messages and any exception caught in parse; it
	 * must be non-null, because those paths call it without a check.
	 */
	private Logger log = null;

	public SpecParser(Logger _log)
	{
		this.log = _log;
	}

	/**
	 * Builds the fixed skeleton TestSpec -> LoopSpec -> NamedSpec -> CompositeSpec first, then
	 * fills its nodes while streaming through every event until END_DOCUMENT. Depth gives the
	 * context: the test resource sits at depth 2, its fields at depth 3, task resources at depth 4
	 * and their fields at depth 5.
	 */
	private TestSpec parseJob(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		TestSpec testSpec = new TestSpec();
		LoopSpec loopSpec = new LoopSpec();
		testSpec.loopSpec = loopSpec;
		NamedSpec namedSpec = new NamedSpec();
		loopSpec.task = namedSpec;
		CompositeSpec compositeSpec = new CompositeSpec();
		namedSpec.group = compositeSpec;

		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null on text and document events, so name is only dereferenced once the
			// event is known to be a tag.
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <resource>
				if(name.equals("resource") && xpp.getDepth() == 2)
				{
					// The first attribute of the depth-2 resource is taken as the numeric test id;
					// a non-numeric value throws NumberFormatException, which parse wraps in a
					// RuntimeException.
					testSpec.testId = Integer.parseInt(xpp.getAttributeValue(0));
				}
				// <field>
				else if(name.equals("field") && xpp.getDepth() == 3 && xpp.getAttributeCount() > 0)
				{
					// Only the first attribute is read, so the field's name must be the first
					// attribute on the element.
					String attributeValue = xpp.getAttributeValue(0);
					if(attributeValue.equals("name"))
					{
						testSpec.testName = parseText(xpp);
					}
					else if(attributeValue.equals("idLoggingProfile"))
					{
						// A missing or non-numeric value leaves loggingProfileId null, whereas the
						// other numeric test fields fall back to 0.
						testSpec.loggingProfileId = parseInteger(xpp, null);
					}
					else if(attributeValue.equals("triggerConditions"))
					{
						testSpec.triggerConditions = parseText(xpp);
					}
					else if(attributeValue.equals("testTimeout"))
					{
						testSpec.timeout = parseInteger(xpp, 0);
					}
					else if(attributeValue.equals("testCycles"))
					{
						// testCycles sets the outer repetition count and also pins the NamedSpec
						// timeout to 0; without a testCycles field, that timeout keeps the value
						// NamedSpec starts with.
						loopSpec.repetitions = parseInteger(xpp, 0);
						namedSpec.timeout = 0;
					}
					else if(attributeValue.equals("timeBetweenCycles"))
					{
						loopSpec.timeBetweenRepetitions = parseInteger(xpp, 0);
					}
					else if(attributeValue.equals("startPassiveSession"))
					{
						// Any value other than a case-insensitive "true" gives false.
						testSpec.startPassiveSession = parseBoolean(xpp, false);
					}
				}
				// "fields" in test
				else if(name.equals("fields") && xpp.getDepth() == 3 && xpp.getAttributeCount() > 0)
				{
					String attributeValue = xpp.getAttributeValue(0);
					// Parse "activeTasks"
					if(attributeValue.equals("activeTasks"))
					{
						// Collects one result per task resource; after the nested loop it becomes
						// compositeSpec.specs, and stays empty if no resource produced a task.
						List<JobSpec> tmpActiveTasks = new ArrayList<JobSpec>();

						// Per-resource state. resourceId, order, repetitions, interval and timeout
						// are not cleared between resources; only task and the flags below are
						// reset at each closing resource tag.
						JobSpec task = null;
						Integer resourceId = null;
						Integer taskOrder = null;
						Integer tmpRepetitions = null;
						Integer tmpTimeBetweenRepetitions = null;
						Integer tmpTimeout = null;

						// Used for mapping identification
						boolean httpTask = false;
						boolean pingTask = false;
						boolean webborowsingTask = false;
						boolean smsTask = false;
						boolean ftpTask = false;

						// The nested loop starts on the activeTasks START_TAG itself and advances
						// the same parser, so after it breaks, the outer loop's next() moves just
						// past the closing fields tag.
						int tt = xpp.getEventType();
						while(tt != XmlPullParser.END_DOCUMENT)
						{
							final String namee = xpp.getName();
							if(tt == XmlPullParser.START_TAG)
							{
								// <resource>
								if(namee.equals("resource") && xpp.getDepth() == 4)
								{
									// The first attribute of a depth-4 resource is parsed strictly
									// as the resource id, so a non-numeric value aborts the parse
									// as with the test id.
									resourceId = Integer.parseInt(xpp.getAttributeValue(0));
								}

								// <field>
								if(namee.equals("field") && xpp.getDepth() == 5)
								{
									// Task-type fields are honoured only while task is null, so a
									// second task field in the same resource falls through the
									// chain and is ignored. The order, repetitions, interval and
									// timeout fields may come before or after the task field,
									// because they are only combined at the closing resource tag.
									String attValue = xpp.getAttributeValue(0);
									// <field name ="ftpTask">
									if(task == null && attValue.equals("ftpTask"))
									{
										// Each task parser starts on this depth-5 field and
										// returns on its matching closing field tag, so the loop
										// here continues after the whole task block. A null
										// return, meaning there was no depth-7 child, leaves the
										// flag false.
										task = parseFtpTask(xpp);
										if(task != null)
										{
											ftpTask = true;
										}
									}
									// <field name = "pingTask">
									else if(task == null && attValue.equals("pingTask"))
									{
										task = parsePingTask(xpp);
										if(task != null)
										{
											pingTask = true;
										}
									}
									// "httpTransferTask", "httpTimeLimitedTransferTask",
									// "httpStreamsTask" inside test
									else if(task == null
											&& (attValue.equals("httpTransferTask") || attValue.equals("httpTimeLimitedTransferTask") || attValue
													.equals("httpStreamsTask")))
									{
										task = parseHttpTransferTask(xpp);
										if(task != null)
										{
											httpTask = true;
										}
									}
									// <field name = "webBrowsingTask">
									else if(task == null && attValue.equals("webBrowsingTask"))
									{
										task = parseWebBrowsingTask(xpp);
										if(task != null)
										{
											webborowsingTask = true;
										}
									}
									// <field name = "videoStreamingTask">
									else if(task == null && attValue.equals("videoStreamingTask"))
									{
										// Video, call and UDP tasks set no flag, so at the closing
										// resource tag they take the plain LoopSpec branch.
										task = parseVideoStreamingTask(xpp);
									}
									// <field name = "callTask">
									else if(task == null && attValue.equals("callTask"))
									{
										task = parseCallTask(xpp);
									}
									// <field name = "smsTask">
									else if(task == null && attValue.equals("smsTask"))
									{
										task = parseSmsTask(xpp);
										if(task != null)
										{
											smsTask = true;
										}
									}
									// <field name = "udpTask">
									else if(task == null && attValue.equals("udpTask"))
									{
										task = parseUdpTask(xpp);
									}
									else if(attValue.equals("order"))
									{
										taskOrder = parseInteger(xpp, null);
									}
									else if(attValue.equals("repetitions"))
									{
										// A missing or non-numeric repetitions value becomes 1,
										// while the interval and timeout fall back to 0 and order
										// to null.
										tmpRepetitions = parseInteger(xpp, 1);
									}
									else if(attValue.equals("timeBetweenRepetitions"))
									{
										tmpTimeBetweenRepetitions = parseInteger(xpp, 0);
									}
									else if(attValue.equals("timeout"))
									{
										tmpTimeout = parseInteger(xpp, 0);
									}
								}
							}

							if(tt == XmlPullParser.END_TAG)
							{
								// Finish </resource>
								if(namee.equals("resource") && xpp.getDepth() == 4)
								{
									// A resource that yielded no task adds nothing to the list.
									if(task != null)
									{
										// The resource-level settings go onto the task itself,
										// overwriting the 0 timeout its parser defaulted; the
										// repetition settings go onto a new LoopSpec that wraps
										// the task.
										task.resourceId = resourceId;
										task.timeout = tmpTimeout;
										task.order = taskOrder;

										LoopSpec taskLoopSpec = new LoopSpec();
										taskLoopSpec.repetitions = tmpRepetitions;
										taskLoopSpec.timeBetweenRepetitions = tmpTimeBetweenRepetitions;
										taskLoopSpec.task = task;

										// Create corresponding special task wrapper
										JobSpec result = null;
										// The flag picks the wrapper type. order is copied onto
										// the wrapper because the sort below compares the list
										// elements, not the inner tasks.
										if(pingTask)
										{
											PingRepeatSpec ping = new PingRepeatSpec();
											ping.wrappedSpec = taskLoopSpec;
											ping.order = taskOrder;
											result = ping;
										}
										else if(webborowsingTask)
										{
											DelegatingSpec delegatingSpec = new DelegatingSpec();
											delegatingSpec.inner = taskLoopSpec;
											delegatingSpec.order = taskOrder;
											result = delegatingSpec;
										}
										else if(httpTask)
										{
											ForwardingSpec forwardingSpec = new ForwardingSpec();
											forwardingSpec.spec = taskLoopSpec;
											forwardingSpec.order = taskOrder;
											result = forwardingSpec;
										}
										else if(ftpTask)
										{
											WrapperSpec wrapperSpec = new WrapperSpec();
											wrapperSpec.spec = taskLoopSpec;
											wrapperSpec.order = taskOrder;
											result = wrapperSpec;
										}
										else if(smsTask)
										{
											// SMS gets two layers: an outer single-repetition
											// LoopSpec carrying the task's timeout and order,
											// around an SmsRepeatSpec, around the repeating
											// LoopSpec. Example: timeout 60 and repetitions 3 give
											// LoopSpec{1, timeout 60} -> SmsRepeatSpec ->
											// LoopSpec{3} -> SmsTask2 with timeout 0, so the
											// timeout moves from the task to the outer loop.
											SmsRepeatSpec smsRepeatSpec = new SmsRepeatSpec();
											smsRepeatSpec.resourceId = task.resourceId;
											smsRepeatSpec.wrappedSpec = taskLoopSpec;

											LoopSpec loop = new LoopSpec();
											loop.repetitions = 1;
											loop.timeout = task.timeout;
											loop.task = smsRepeatSpec;
											loop.order = taskOrder;

											task.timeout = 0;

											result = loop;
										}
										else
										{
											// Without a wrapper, the LoopSpec itself carries the
											// order used by the sort.
											taskLoopSpec.order = taskOrder;
											result = taskLoopSpec;
										}

										tmpActiveTasks.add(result);
										// Clearing the task and the flags lets the next resource
										// parse a new task; otherwise the task == null guards
										// would skip every later task field.
										pingTask = false;
										webborowsingTask = false;
										httpTask = false;
										smsTask = false;
										ftpTask = false;
										task = null;
									}
								}
								// A closing fields tag at depth 3 ends activeTasks, and the break
								// stops the nested loop before the outer loop resumes.
								if(namee.equals("fields") && xpp.getDepth() == 3)
								{
									// If there is no <resource>, here is not needed
									if(tmpActiveTasks.size() > 0)
									{
										// Finish </fields> of "activeTasks"
										// and sort list by order attribute
										Collections.sort(tmpActiveTasks, new Comparator()
										{
											@Override
											public int compare(Object arg0, Object arg1)
											{
												JobSpec arg00 = (JobSpec) arg0;
												JobSpec arg01 = (JobSpec) arg1;
												
												// Sorts ascending by order: orders 3, 1, 2 become 1,
												// 2, 3. Collections.sort is stable, so equal orders
												// keep document order.
												return (arg00.order - arg01.order);
											}
										});
									}
									break;
								}
							}
							tt = xpp.next();
						}
						// <---- Set active tasks to test
						compositeSpec.specs = tmpActiveTasks;
					}
				}
				// <field> in test
				else if(name.equals("field") && xpp.getDepth() == 5 && xpp.getAttributeCount() > 0)
				{
					// A depth-5 field reached here lies outside activeTasks, because the nested
					// loop consumes that whole block; only its technology value is used, and it
					// becomes the NamedSpec name.
					String attributeValue = xpp.getAttributeValue(0);
					if(attributeValue.equals("technology"))
					{
						namedSpec.name = parseText(xpp);
						this.log.log("> JOB CYCLE RAT > " + namedSpec.name);
					}
				}
			}
			eventType = xpp.next();
		}

		// testTimeout already falls back to 0 when its value is unreadable; this covers a test
		// that has no testTimeout field at all.
		if(testSpec.timeout == null)
		{
			testSpec.timeout = 0;
		}
		return testSpec;
	}

	/**
	 * Reads the next value text. An IOException or XmlPullParserException from parseText is
	 * swallowed and yields defaultValue; any other outcome, including a missing value (null),
	 * yields Boolean.parseBoolean's answer.
	 */
	private static Boolean parseBoolean(XmlPullParser xpp, final Boolean defaultValue)
	{
		Boolean result = null;
		try
		{
			final String valueString = parseText(xpp);
			result = Boolean.parseBoolean(valueString);
		}
		catch(Exception e)
		{
		}
		return result != null ? result : defaultValue;
	}

	/**
	 * Only NumberFormatException is absorbed. Both non-numeric text and a missing value child
	 * (parseText returns null, which Integer.parseInt rejects) give defaultValue, so "abc" with
	 * default 1 yields 1; parser errors still propagate.
	 */
	private static Integer parseInteger(XmlPullParser xpp, Integer defaultValue) throws IOException, XmlPullParserException
	{
		Integer result = null;
		try
		{
			final String valueString = parseText(xpp);
			result = Integer.parseInt(valueString);
		}
		catch(NumberFormatException e)
		{
		}
		return result != null ? result : defaultValue;
	}

	/**
	 * Consumes one ftpTask field: it starts on the depth-5 START_TAG, reads the depth-7 child
	 * fields and stops at the matching depth-5 closing tag. The FtpSpec is created on the first
	 * child, so an ftpTask with no children returns null.
	 */
	private FtpSpec parseFtpTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		FtpSpec ftpSpec = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(ftpSpec == null)
					{
						ftpSpec = new FtpSpec();
					}
					// Each recognised child stores its value in the FtpSpec member assigned on its
					// branch; unrecognised names are skipped, and the loop steps over their
					// contents.
					String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("hostName"))
					{
						ftpSpec.host = parseText(xpp);
					}
					else if(attribute.equals("path"))
					{
						ftpSpec.username = parseText(xpp);
					}
					else if(attribute.equals("fileName"))
					{
						ftpSpec.password = parseText(xpp);
					}
					else if(attribute.equals("login"))
					{
						ftpSpec.path = parseText(xpp);
					}
					else if(attribute.equals("password"))
					{
						ftpSpec.remotePath = parseText(xpp);
					}
					else if(attribute.equals("passiveFtp"))
					{
						// Boolean.valueOf gives true only for "true" ignoring case, and false for
						// anything else, including a missing value.
						ftpSpec.passive = Boolean.valueOf(parseText(xpp));
					}
					else if(attribute.equals("fileSize"))
					{
						// parseLong gives null when the value is missing or non-numeric.
						ftpSpec.timeout2 = parseLong(xpp);
					}
					else if(attribute.equals("direction"))
					{
						// The direction is matched ignoring case; any other text is logged and
						// aborts the whole parse with IllegalArgumentException.
						String direction = parseText(xpp);
						if(direction.equalsIgnoreCase("upload"))
						{
							ftpSpec.transport = NetDirection.Up;
						}
						else if(direction.equalsIgnoreCase("download"))
						{
							ftpSpec.transport = NetDirection.Down;
						}
						else
						{
							this.log.log("Unknown net direction: " + direction);
							throw new IllegalArgumentException();
						}
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}
		// Apply defaults
		if(ftpSpec != null)
		{
			// Defaults are applied after the loop, so they hold whatever order the children came
			// in; a download always ends with timeout2 at 0, even if a fileSize was read.
			if(ftpSpec.transport == NetDirection.Down)
			{
				ftpSpec.timeout2 = 0L;
			}
			// timeout is not read from the children, so it is 0 here until the closing resource
			// tag overwrites it with the resource's timeout value.
			if(ftpSpec.timeout == null)
			{
				ftpSpec.timeout = 0;
			}
		}
		return ftpSpec;
	}

	/**
	 * Same walk as parseFtpTask for a pingTask field, filling hostName, httpGetUrl and packetSize,
	 * which is null if unreadable.
	 */
	private static PingTask2 parsePingTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		PingTask2 pingTask = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(pingTask == null)
					{
						pingTask = new PingTask2();
					}
					final String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("hostName"))
					{
						pingTask.hostName = parseText(xpp);
					}
					else if(attribute.equals("packetSize"))
					{
						pingTask.packetSize = parseInteger(xpp, null);
					}
					else if(attribute.equals("httpGetUrl"))
					{
						pingTask.httpGetUrl = parseText(xpp);
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}
		// Apply defaults
		if(pingTask != null)
		{
			if(pingTask.timeout == null)
			{
				pingTask.timeout = 0;
			}
		}
		return pingTask;
	}

	/**
	 * Same walk for the three HTTP task field kinds. streaming starts false and becomes true only
	 * when a minimumConnections child is present, which the defaults below rely on.
	 */
	private HttpSpec parseHttpTransferTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		HttpSpec httpSpec = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(httpSpec == null)
					{
						httpSpec = new HttpSpec();
						httpSpec.streaming = false;
					}
					final String attibute = xpp.getAttributeValue(0);
					if(attibute.equals("hosts"))
					{
						// The host list is split on single spaces: "h1 h2" gives two entries, and
						// two spaces in a row give an empty entry. hostName fills the same array,
						// so whichever field comes later wins.
						httpSpec.hosts = parseText(xpp).split(" ");
					}
					else if(attibute.equals("hostName"))
					{
						httpSpec.hosts = parseText(xpp).split(" ");
					}
					else if(attibute.equals("fileSize"))
					{
						httpSpec.fileSize = parseLong(xpp);
					}
					else if(attibute.equals("hostsAlias"))
					{
						httpSpec.hostsAlias = parseText(xpp);
					}
					else if(attibute.equals("direction"))
					{
						String direction = parseText(xpp);
						// Here put maps to Up and get to Down, ignoring case; other text is logged
						// and aborts the parse.
						if(direction.equalsIgnoreCase("put"))
						{
							httpSpec.transport = NetDirection.Up;
						}
						else if(direction.equalsIgnoreCase("get"))
						{
							httpSpec.transport = NetDirection.Down;
						}
						else
						{
							this.log.log("Unknown net direction: " + direction);
							throw new IllegalArgumentException();
						}
					}
					else if(attibute.equals("sustainedWindow"))
					{
						httpSpec.sustainedWindow = parseInteger(xpp, null);
					}
					else if(attibute.equals("transferTime"))
					{
						httpSpec.transferTimeSeconds = parseInteger(xpp, null);
					}
					else if(attibute.equals("minimumConnections"))
					{
						// An unreadable minimumConnections becomes 1, and streaming is set either
						// way.
						httpSpec.minimumConnections = parseInteger(xpp, 1);
						httpSpec.streaming = true;
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}
		// Apply defaults
		if(null != httpSpec)
		{
			// For GET, the content length is cleared. Non-streaming specs always get minimumConnections = 1.
			// Timeout and transferTimeSeconds default to 0.
			if(httpSpec.transport == NetDirection.Down)
			{
				httpSpec.fileSize = null;
			}
			if(!httpSpec.streaming)
			{
				httpSpec.minimumConnections = 1;
			}
			if(null == httpSpec.timeout)
			{
				httpSpec.timeout = 0;
			}
			if(null == httpSpec.transferTimeSeconds)
			{
				httpSpec.transferTimeSeconds = 0;
			}
		}
		return httpSpec;
	}

	/**
	 * Same walk for webBrowsingTask; only the url child is kept, stored in label.
	 */
	private static BrowsingSpec parseWebBrowsingTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		BrowsingSpec browsingSpec = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(browsingSpec == null)
					{
						browsingSpec = new BrowsingSpec();
					}
					final String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("url"))
					{
						browsingSpec.label = parseText(xpp);
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}

		if(browsingSpec != null)
		{
			if(browsingSpec.timeout == null)
			{
				browsingSpec.timeout = 0;
			}
		}
		return browsingSpec;
	}


	/**
	 * Same walk for callTask. calledNumber and incomingNumbers both replace phoneNumbers with a
	 * new list, so whichever comes later in the document wins.
	 */
	private static CallSpec parseCallTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		CallSpec callSpec = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(callSpec == null)
					{
						callSpec = new CallSpec();
					}
					final String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("direction"))
					{
						callSpec.callType = CallDirection.fromString(parseText(xpp));
					}
					else if(attribute.equals("calledNumber"))
					{
						callSpec.phoneNumbers = new ArrayList<String>();
						callSpec.phoneNumbers.add(parseText(xpp));
					}
					else if(attribute.equals("duration"))
					{
						callSpec.minDuration = parseInteger(xpp, null);
					}
					else if(attribute.equals("accessibilityTimeout"))
					{
						callSpec.maxDuration = parseInteger(xpp, null);
					}
					// Comma separated list of numbers
					else if(attribute.equals("incomingNumbers"))
					{
						String incomingNumbers = parseText(xpp);
						if(incomingNumbers != null)
						{
							// The value is split on commas without trimming: "111, 222" yields
							// "111" and " 222".
							String[] parts = incomingNumbers.split(",");
							callSpec.phoneNumbers = new ArrayList<String>();
							for(String s : parts)
							{
								callSpec.phoneNumbers.add(s);
							}
						}
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}

		if(callSpec != null)
		{
			if(callSpec.timeout == null)
			{
				callSpec.timeout = 0;
			}
		}
		return callSpec;
	}

	/**
	 * Same walk for videoStreamingTask: videoId goes to label, and transferTime goes to index,
	 * which is 0 when unreadable.
	 */
	private static VideoStreamingSpec parseVideoStreamingTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		VideoStreamingSpec videoStreamingSpec = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(videoStreamingSpec == null)
					{
						videoStreamingSpec = new VideoStreamingSpec();
					}
					final String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("videoId"))
					{
						videoStreamingSpec.label = parseText(xpp);
					}
					else if(attribute.equals("transferTime"))
					{
						videoStreamingSpec.index = parseInteger(xpp, 0);
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}

		if(videoStreamingSpec != null)
		{
			if(videoStreamingSpec.timeout == null)
			{
				videoStreamingSpec.timeout = 0;
			}
		}
		return videoStreamingSpec;
	}

	/**
	 * Same walk for smsTask; the three text children are stored as read, and each is null when its
	 * child lacks a value element.
	 */
	private static SmsTask2 parseSmsTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		SmsTask2 smsTask = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(smsTask == null)
					{
						smsTask = new SmsTask2();
					}
					final String attribute = xpp.getAttributeValue(0);
					if(attribute.equals("phoneNumberMt"))
					{
						smsTask.phoneNumberMt = parseText(xpp);
					}
					else if(attribute.equals("phoneNumberSmsc"))
					{
						smsTask.phoneNumberSmsc = parseText(xpp);
					}
					else if(attribute.equals("text"))
					{
						smsTask.text = parseText(xpp);
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}

		if(smsTask != null)
		{
			if(smsTask.timeout == null)
			{
				smsTask.timeout = 0;
			}
		}
		return smsTask;
	}


	/**
	 * Same walk for udpTask; the switch matches exact names, ignores all others, and leaves
	 * unreadable numbers null.
	 */
	private static UdpTask2 parseUdpTask(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		UdpTask2 udpTask = null;
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			final String name = xpp.getName();
			if(eventType == XmlPullParser.START_TAG)
			{
				// <field>
				if(name.equals("field") && xpp.getDepth() == 7)
				{
					if(udpTask == null)
					{
						udpTask = new UdpTask2();
					}
					final String attribute = xpp.getAttributeValue(0);
					switch(attribute)
					{
						case "hostName":
							udpTask.hostName = parseText(xpp);
							break;

						case "port":
							udpTask.port = parseInteger(xpp, null);
							break;

						case "numberPackets":
							udpTask.numberPackets = parseInteger(xpp, null);
							break;

						case "packetSize":
							udpTask.packetSize = parseInteger(xpp, null);
							break;

						case "packetTimeout":
							udpTask.packetTimeout = parseInteger(xpp, null);
							break;

						case "packetInterval":
							udpTask.packetInterval = parseInteger(xpp, null);
							break;
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG && name.equals("field") && xpp.getDepth() == 5)
			{
				break;
			}
			eventType = xpp.next();
		}

		if(udpTask != null)
		{
			if(udpTask.timeout == null)
			{
				udpTask.timeout = 0;
			}
		}
		return udpTask;
	}

	/**
	 * Expects the parser on a field START_TAG. nextTag moves to the next tag, and only if that tag
	 * is value is its text returned, with the parser left on the closing value tag. Otherwise null
	 * is returned and the parser stays on the tag it found. nextTag throws if non-whitespace text
	 * comes first.
	 */
	private static String parseText(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		String result = null;
		xpp.nextTag();
		String name = xpp.getName();
		if(name.equals("value"))
		{
			String value = xpp.nextText();
			if(xpp.getEventType() != XmlPullParser.END_TAG)
			{
				xpp.nextTag();
			}
			result = value;
		}
		return result;
	}

	/**
	 * Like parseInteger but with no default: a missing or non-numeric value gives null.
	 */
	private static Long parseLong(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		Long result = null;
		try
		{
			final String valueString = parseText(xpp);
			result = Long.parseLong(valueString);
		}
		catch(NumberFormatException e)
		{
		}
		return result != null ? result : null;
	}

	/**
	 * Entry point: creates a namespace-aware pull parser over the string and runs parseJob. Any
	 * failure, such as malformed XML, a non-numeric id or an unknown direction, is logged and
	 * rethrown wrapped in RuntimeException, so callers see only unchecked exceptions.
	 */
	public TestSpec parse(final String spec)
	{
		try
		{
			final XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			final XmlPullParser xpp = xppf.newPullParser();
			xpp.setInput(new StringReader(spec));
			return parseJob(xpp);
		}
		catch(Exception e)
		{
			this.log.log(e);
			throw new RuntimeException(e);
		}
	}
}
