/*
 * Runs a tree of job tasks that exchange messages over one shared queue processed on a single
 * thread. A root StartTask is started with start, which creates the queue and a thread that runs
 * run. Each task may spawn one child at a time; the child shares the queue and begins when its
 * TickMessage is handled. run takes envelopes in a loop and dispatches them by message type and by
 * whether the sender is the receiver itself, its parent or its child, calling the abstract hooks
 * subclasses implement. A StopMessage reports ChildStopMessage upward and detaches the task, and
 * the loop exits once the root stops.
 */
package ch.dorlevan.nxdroid.core.jobs;

import ch.dorlevan.nxdroid.core.jobs.base.Envelope;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.base.MessageQueue;
import ch.dorlevan.nxdroid.core.jobs.base.MessageSender;
import ch.dorlevan.nxdroid.core.jobs.specs.BrowsingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.CompositeSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.DelegatingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.ForwardingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.FtpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.PingRepeatSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.PingTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsRepeatSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.UdpTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.VideoStreamingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.WrapperSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.AverageTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.AverageTask2;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.ChainTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.FtpJobTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.HttpTransferJobTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.LatencyAverageTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.PingTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.RatForcingJob;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.RetryTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.SequenceTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.SignalAverageJob;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.StartTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.UdpJobTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.WebBrowsingJobTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.YouTubePingTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms.SmsJobTaskManager;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms.SmsSendTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class JobTask implements Runnable {
	/**
	 * Each task owns a one-thread scheduler used only for delayed self messages such as the
	 * timeout; it is shut down when the task stops.
	 */
	private final ScheduledExecutorService scheduler;

	/**
	 * One of the State constants, moving from IDLE through RUNNING and STOPPING to STOPPED; run
	 * only delivers to receivers in RUNNING or STOPPING.
	 */
	private int state;

	protected JobSpec spec;
	/**
	 * Guards reads and writes of queue between posting threads and the StopMessage handler that
	 * clears it.
	 */
	private Object lock;
	/**
	 * Shared by every task in the tree; null before start or spawnChild and again after the task
	 * stops, which makes posting and routing do nothing.
	 */
	private MessageQueue queue;
	/**
	 * At most one live child; cleared when its ChildStopMessage arrives, and only messages whose
	 * sender is this child reach the child hooks.
	 */
	private JobTask child;

	protected JobTask parent;
	/**
	 * paused is set on timeout, stopped on a ResumeMessage from the parent and failed on a
	 * FlagMessage; cancelled, when true, keeps those handlers from posting the StopMessage
	 * themselves.
	 */
	protected boolean paused;
	protected boolean stopped;
	protected boolean failed;
	protected boolean cancelled;

	/**
	 * Receives the root's routed messages through onJobEvent and exceptions from the dispatch loop
	 * through logException.
	 */
	public JobExecutorAgent logger;

	protected JobTask(JobExecutorAgent logger) {
		this.state = State.IDLE;
		this.spec = null;
		this.lock = new Object();
		this.queue = null;
		this.child = null;
		this.parent = null;
		this.paused = false;
		this.stopped = false;
		this.failed = false;
		this.cancelled = false;		
		this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		this.logger = logger;
	}

	/**
	 * Picks the concrete task by testing the spec's type in this order, so the first matching
	 * instanceof wins, then attaches the spec; any other spec type throws
	 * IllegalArgumentException. The task stays IDLE with no queue until start or spawnChild.
	 */
	public static JobTask create(JobSpec spec, JobExecutorAgent logger) {
		JobTask task;
		if (spec instanceof TestSpec) {
			task = new StartTask(logger);
		} else if (spec instanceof NamedSpec) {
			task = new RatForcingJob(logger);
		} else if (spec instanceof LoopSpec) {
			task = new RetryTask(logger);
		} else if (spec instanceof CompositeSpec) {
			task = new SequenceTask(logger);
		} else if (spec instanceof PingTask2) {
			task = new PingTask(logger);
		} else if (spec instanceof PingRepeatSpec) {
			task = new AverageTask2(logger);
		} else if (spec instanceof FtpSpec) {
			task = new FtpJobTask(logger);
		} else if (spec instanceof WrapperSpec) {
			task = new SignalAverageJob(logger);
		} else if (spec instanceof BrowsingSpec) {
			task = new WebBrowsingJobTask(logger);
		} else if (spec instanceof DelegatingSpec) {
			task = new LatencyAverageTask(logger);
		} else if (spec instanceof HttpSpec) {
			task = new HttpTransferJobTask(logger);
		} else if (spec instanceof ForwardingSpec) {
			task = new AverageTask(logger);
		} else if (spec instanceof CallSpec) {
			task = new ChainTask(logger);
		} else if (spec instanceof VideoStreamingSpec) {
			task = new YouTubePingTask(logger);
		} else if (spec instanceof SmsTask2) {
			task = new SmsSendTask(logger);
		} else if (spec instanceof SmsRepeatSpec) {
			task = new SmsJobTaskManager(logger);
		} else if (spec instanceof UdpTask2) {
			task = new UdpJobTask(logger);
		} else {
			throw new IllegalArgumentException("Unsupported job task spec.");
		}
		task.spec = spec;
		return task;
	}

	/**
	 * Runs when a task begins: for the root from run, for a child when its TickMessage is handled.
	 * A positive spec.timeout schedules a SuspendMessage that many seconds later, e.g. 30 gives a
	 * self message after 30 s; null or 0 sets none. The ChildDoneMessage tells the parent, or the
	 * logger for the root, that the task is up before onStart lets the subclass act.
	 */
	private void initialize() {
		if ((spec.timeout != null) && (spec.timeout > 0)) {
			scheduleMessage(spec.timeout, new SuspendMessage());
		}
		route(new ChildDoneMessage());
		onStart();
	}

	public final void start() {
		// Only a StartTask in IDLE starts; any other task or state returns without effect, since
		// children are started by spawnChild.
		if ((this instanceof StartTask) && (state == State.IDLE)) {
            if (queue != null) {
                throw new IllegalStateException("This job task is already been executed. Cannot be started again.");
            }
			this.state = State.RUNNING;
			
            // The queue is bound to this thread before it starts, so messages posted from inside
            // handlers get the front-of-queue ordering MessageQueue gives its owner.
            Thread thread = new Thread(this);
            queue = new MessageQueue(thread, logger);
    		thread.start();
		}
	}
	
	public abstract void handleTimeout(int timeout);

	/**
	 * delay is in seconds; the message arrives later through postMessage on the scheduler's
	 * thread, so run sees the task as its own sender.
	 */
	public final void scheduleMessage(int delay, Message message) {
		scheduler.schedule(new MessageSender(this, message), delay, TimeUnit.SECONDS);
	}
	
	/**
	 * Self-addressed post, dropped once queue is null; the lock keeps it from racing the stop
	 * handler that clears queue.
	 */
	public final void postMessage(Message message) {
		synchronized (lock) {
			if (queue != null) {
				queue.enqueue(this, this, message);
			}
		}
	}

	/**
	 * Handled in run as a self FlagMessage: marks failed, calls onFlagChanged, forwards to the
	 * child and stops the task unless cancelled.
	 */
	public final void postFlag(boolean flag) {
		postMessage(new FlagMessage(flag));
	}
	
	/**
	 * Returns false without spawning unless this task is RUNNING, and throws if a child is still
	 * live. The child shares this queue and is RUNNING at once so run will deliver to it; it
	 * starts through the TickMessage, which runs its initialize on the queue thread.
	 */
	protected final boolean spawnChild(JobSpec spec) {
		if (state != State.RUNNING) {
			return false;
		} else if (child != null) {
            throw new IllegalStateException("JobTask has already a live child.");
        }

        child = create(spec, logger);
        child.queue = queue;
        child.parent = this;
        child.state = State.RUNNING;

        sendToChild(new TickMessage());
        return true;
	}
	
	/**
	 * Ends this task with a self StopMessage; run then calls onShutdown, reports ChildStopMessage
	 * to the parent and detaches the queue.
	 */
	protected final void notifyDone() {
		postMessage(new StopMessage());
	}
	
	/**
	 * For the root the message goes straight to the logger on the calling thread; for a child it
	 * is queued to the parent with this task as sender, and it is dropped once the queue is gone.
	 */
	public final void route(Message message) {
        if (parent == null) {
            logger.onJobEvent(message);
        } else if (queue != null) {
            queue.enqueue(this, parent, message);
        }
	}
	
	public abstract void onStart();
	
	public abstract void onShutdown();

	public abstract void onAbort(Message message);
	
	public abstract void onChildDone();
	
	public abstract void onChildMessage(Message message);
	
	public abstract void onChildStopped();

	public abstract void onFlagChanged(boolean flag);

	public abstract void onParentMessage(Message message);
	
	public abstract void onActivate();
	
	public abstract void onResume();
	
	/**
	 * Dropped when there is no queue or no live child.
	 */
	protected final void sendToChild(Message message) {
		if (queue != null) {
			if (child != null) {
				queue.enqueue(this, child, message);
			}
		}
	}

	/**
	 * Runs only on the root's thread and handles envelopes for every task in the tree until the
	 * root reaches STOPPED.
	 */
	public void run() {
		initialize();
		while (this.state != State.STOPPED) {
			try {
				Envelope envelope = queue.take();
                JobTask owner = envelope.receiver;
                // Envelopes for receivers that are IDLE, STOPPED or without a queue are discarded
                // without any hook being called.
                boolean continuing = ((owner.state == State.RUNNING) || (owner.state == State.STOPPING)) && (owner.queue != null);
                if (continuing) {
                    JobTask receiver = envelope.receiver;
                    JobTask sender = envelope.sender;
                    Message message = envelope.message;
                    if (receiver.state != State.STOPPED) {
					    // TickMessage and StopMessage act whatever the sender; the remaining types
					    // are split by sender.
					    if (message instanceof TickMessage) {
                            receiver.initialize();
                        } else if (message instanceof StopMessage) {
                            if (receiver.state == State.RUNNING) {
                                receiver.state = State.STOPPING;
                            }
                            receiver.onShutdown();
							// shutdownNow drops a pending timeout, so no SuspendMessage is
							// scheduled to fire after the stop.
							receiver.scheduler.shutdownNow();
                            // Routing comes before the queue is cleared because route needs the
                            // queue to reach the parent.
                            receiver.route(new ChildStopMessage());
                            receiver.state = State.STOPPED;
							synchronized (receiver.lock) {
								// With queue null, later posts, routes and deliveries to this task
								// are ignored; for the root, STOPPED also ends this loop.
								receiver.queue = null;
							}
                        } else if ((sender == receiver)) {
                            // SuspendMessage arrives here as a self message from the timeout
                            // scheduled in initialize.
                            if (message instanceof SuspendMessage) {
                                receiver.paused = true;
                                receiver.state = State.STOPPING;
                        		receiver.onActivate();
                                // The ResumeMessage passes the shutdown down; the child handles it
                                // in the parent branch and stops itself unless its cancelled flag
                                // is set.
                                receiver.sendToChild(new ResumeMessage());
                                if (!receiver.cancelled) {
                                    receiver.notifyDone();
                                }
                            } else if (message instanceof FlagMessage) {
                                receiver.failed = true;
                                receiver.state = State.STOPPING;
                                receiver.onFlagChanged(((FlagMessage) message).flag);
                                receiver.sendToChild(message);
                                if (!receiver.cancelled) {
                                    receiver.notifyDone();
                                }
                            } else if (message instanceof ProgressMessage) {
                                // ProgressMessage hands its delay to handleTimeout and is passed
                                // on down the chain of children.
                                receiver.handleTimeout(((ProgressMessage) message).delay);
                                receiver.sendToChild(message);
                            } else {
                                if (receiver.state != State.STOPPED) {
                                    receiver.onAbort(message);
                                }
                            }
                        }  else if (sender == receiver.parent) {
							if (message instanceof ResumeMessage) {
                                receiver.stopped = true;
                                receiver.state = State.STOPPING;
                        		receiver.onResume();
                                receiver.sendToChild(message);
                                if (!receiver.cancelled) {
                                    receiver.notifyDone();
                                }
                            } else if (message instanceof FlagMessage) {
                                receiver.failed = true;
                                receiver.state = State.STOPPING;
				                receiver.onFlagChanged(((FlagMessage) message).flag);
                                receiver.sendToChild(message);
                                if (!receiver.cancelled) {
                                    receiver.notifyDone();
								}
                            } else if (message instanceof ProgressMessage) {
                                receiver.handleTimeout(((ProgressMessage) message).delay);
                                receiver.sendToChild(message);
                            } else {
								receiver.onParentMessage(message);
                            }
                        } else if (sender == receiver.child) {
                            // ChildDoneMessage is the start report the child sends from
                            // initialize; ChildStopMessage clears child so spawnChild may run
                            // again.
                            if (message instanceof ChildDoneMessage) {
                                receiver.onChildDone();
                            } else if (message instanceof ChildStopMessage) {
                                receiver.child = null;
                                receiver.onChildStopped();
                            } else {
                                receiver.onChildMessage(message);
                            }
                        } else {
                            // Any other sender throws; the catch below logs it and the loop goes
                            // on.
                            throw new IllegalStateException("Invalid sender.");
                        }
                    }
                }
			} catch (Exception ex) {
				// Any exception from a handler or from take is logged and the next envelope is
				// taken; only the root's state ends the loop.
				logger.logException("Error sending message. Exception: ", ex);
			} 
		}
	}

	/**
	 * Task states are plain int constants rather than an enum, so state is compared with ==.
	 */
	static final class State {
		public static final int IDLE     = 1;
		public static final int RUNNING  = 2;
		public static final int STOPPING = 3;
		public static final int STOPPED  = 4;

		private static final int[] VALUES = {
			IDLE,
			RUNNING,
			STOPPING,
			STOPPED
		};

		protected State() {}
	}

	static final class StopMessage extends Message {
	}
	
	public static final class ResetMessage extends Message {
	}
	
	static final class SuspendMessage extends Message {
	}
	
	static final class TickMessage extends Message {
	}

	static final class ChildStopMessage extends Message {
	}
	
	static final class ResumeMessage extends Message {	
	}
	
	static final class ChildDoneMessage extends Message {	
	}
	
	/**
	 * Carries the boolean handed to onFlagChanged.
	 */
	static final class FlagMessage extends Message {
		boolean flag = false;
		public FlagMessage(boolean flag) {
			this.flag = flag;
		}
	}
	
	public static final class ToggleMessage extends Message {
		public boolean enabled = false;
		public ToggleMessage(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static final class StringMessage extends Message {
		String text;
		
		public StringMessage(String text) {
			this.text = text;
		}
	}

	/**
	 * delay is passed to handleTimeout; count is carried along unchanged when the message is
	 * forwarded.
	 */
	static final class ProgressMessage extends Message {
		final int delay;
		final int count;
		
		public ProgressMessage(int delay, int count) {
			this.delay = delay;
			this.count = count;
		}
	}
}
