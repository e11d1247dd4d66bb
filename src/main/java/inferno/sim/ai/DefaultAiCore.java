package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class DefaultAiCore extends AGoalAiCore {
	private static final long serialVersionUID = 1L;
	
	private IGoalInstance d_goalInst;
	private ISteeringBehavior d_steer;
	private ISeekArea d_currSeekArea;
	private final Set<AttractorSim> d_closedAttractors;
	private final NavigableMap<Double, AttractorSim> d_futureAttractor;
	private final Map<AttractorSim, Double> d_invFutureAttractor;
	private final Map<AttractorSim, Double> d_attractorMemSeek;
	private final Map<AttractorSim, Double> d_attractorMemIdle;
	private final Map<AttractorSim, Pair<Double, Double>> d_attrsUseOnNextIdle;
	
	private CurrAttractor d_currAttractor;
	private OccTarget d_currOccTarget;

	public DefaultAiCore() {
		d_closedAttractors = new IdentityHashSet<>();
		d_futureAttractor = new TreeMap<>();
		d_invFutureAttractor = new IdentityHashMap<>();
		d_attractorMemSeek = new LinkedIdentityHashMap<>();
		d_attractorMemIdle = new LinkedIdentityHashMap<>();
		d_attrsUseOnNextIdle = new LinkedIdentityHashMap<>();
		d_currAttractor = null;
		//d_currOccTarget only gets updated in update(), not initialized there
		d_steer = null;
	}
	
	private boolean isInitialized() {
		return d_steer != null;
	}

	@Override
	public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
		return d_currSeekArea;
	}

	@Override
	public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
		return d_currAttractor != null ? Optional.ofNullable(d_currAttractor.attractor) : Optional.empty();
	}

	@Override
	public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
		return Optional.ofNullable(d_currOccTarget);
	}

	@Override
	public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		return d_goalInst != null? d_goalInst : AiUtil.getDefaultCurrGoal(agent);
	}

	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		assert isInitialized();
		return d_steer;
	}
	
	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return getCurrentGoalInstance(agent).getProgress(kb, agent);
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
		assert isInitialized();
		getCurrentGoalInstance(agent).doorCrossed(agent, door);
		d_steer.doorCrossed(t, agent, door);
	}

	/**
	 * Initializes all state.
	 */
	@Override
	public void init(KB kb, OccAgent agent) {
		assert !isInitialized();
		initGoal(kb, agent, agent.getGoalIx(), false);
	}

	/**
	 * Initializes {@link #d_goalInst}, {@link #d_currSeekArea}, {@link #d_steer} and other state
	 */
	private void initGoal(KB kb, OccAgent agent, int goalIx, boolean interrupted) {
		List<IGoal> goalSequence = agent.getOcc().behaviorStack.peek().behavior.goals;
		IGoal currentGoal = goalSequence.get(goalIx);
		IGoalInstance ginst = currentGoal.begin(kb, agent);
		initGoalInst(kb, agent, ginst, interrupted);
	}
	
	private void initGoalInst(KB kb, OccAgent agent, IGoalInstance ginst, boolean interrupted) {
		d_goalInst = ginst;
		d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, null);
		if(d_steer != null) {
			d_steer.done(kb, agent, interrupted);
		}
		d_steer = ginst.generateSteeringBehavior(kb, agent);
		updateState(kb, agent);
	}
	
	@Override
	protected void updateState(KB kb, OccAgent agent) {
		super.updateState(kb, agent);
		d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, getCurrentGoalInstance(agent));
	}

	private void clearOldAttractors(KB kb, OccAgent agent, boolean clearGlobal) {
		Occupant occ = agent.getOcc();
		/*
		 * If the attractor is future, or is currently visible to occ,
		 * do not remove it from the remembered attractors.
		 */
		Predicate<AttractorSim> canRemove = attractor -> !d_invFutureAttractor.containsKey(attractor) && !attractor.isVisible(kb, occ);
		
		for(Iterator<AttractorSim> it = d_attractorMemIdle.keySet().iterator(); it.hasNext(); ) {
			AttractorSim attr = it.next();
			if(canRemove.test(attr)) {
				it.remove();
				d_attractorMemSeek.remove(attr);
			}
		}
		d_attractorMemSeek.keySet().removeIf(canRemove);

		if(clearGlobal) {
			/*
			 * If clearing global attractors, forget about ALL global attractors.
			 */
			d_attractorMemSeek.keySet().removeAll(kb.getGlobalAttractors());
			d_attractorMemIdle.keySet().removeAll(kb.getGlobalAttractors());
		}	
	}

	@Override
	public void update(Engine e, KB kb, OccAgent agent) {
		assert isInitialized();
		
		boolean wasSeeking = isSeeking(kb, agent);
		Deque<BehaviorSim.BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;
		IGoalInstance currGoal = getCurrentGoalInstance(agent);
		
		ISeekArea oldArea = currGoal.update(kb, agent);
		if(oldArea != null) {
			recordSeekArea(kb, agent, oldArea);
			updateState(kb, agent);
		}
		if(currGoal.needsNewSteeringBehavior(kb, agent)) {
			if(d_steer != null) {
				d_steer.done(kb, agent, false);
			}
			d_steer = currGoal.generateSteeringBehavior(kb, agent);
		}
		
		//assumes goalIx has been set properly
		BiConsumer<Integer, Boolean> startGoal = (goalIx, interrupted) -> {
			/*
			 * Only reset the elevator-state if the old goal wasn't an immediate goal.
			 */
			boolean resetElevState = d_goalInst != null ? !d_goalInst.wasImmediate() : false;
			
			initGoal(kb, agent, goalIx, interrupted);
			agent.setGoalIx(goalIx, resetElevState);
		};
		Consumer<Boolean> startNextGoal = (interrupted) -> {
			//starts the goal right after the agent's current goal-index
			int currentGoalIx = agent.getGoalIx();
			startGoal.accept(currentGoalIx + 1, interrupted);
		};
		
		clearOldAttractors(kb, agent, false);
		if(currGoal.isReached(kb, agent)) {
			ISeekArea areaReached = currGoal.end(kb, agent);
			if(areaReached != null) {
				recordSeekArea(kb, agent, areaReached);
			}
			if(d_currAttractor == null) {
				d_futureAttractor.clear();
				d_invFutureAttractor.clear();
				d_attrsUseOnNextIdle.clear();
				/*
				 * Clear the attractor memory whenever it is not otherwise in use.
				 */
				clearOldAttractors(kb, agent, true);
			}
			
			boolean initNewGoal = true;
			List<IGoal> goalSequence = behaviorStack.peek().behavior.goals;
			
			if(agent.getGoalIx() + 1 >= goalSequence.size()) {
				//only the last goal in a behavior may pop it
				behaviorStack.pop();
				//if the current goal is always-terminal, clear the whole stack
				if(currGoal.isAlwaysTerminal()) {
					behaviorStack.clear();
				}
				//keep popping finished behaviors down to the attractor's stack level
				while(!behaviorStack.isEmpty() &&
						(d_currAttractor == null || 
						behaviorStack.size() > d_currAttractor.stackSize) &&
						(agent.getGoalIx()) + 1 >= behaviorStack.peek().behavior.size()) {
					behaviorStack.pop();
				}
				if(behaviorStack.isEmpty()) {
					agent.finish(kb);
					initNewGoal = false;
				}
				
				if(d_currAttractor != null) {
					if(behaviorStack.size() == d_currAttractor.stackSize) {
						initNewGoal = false;
						
						boolean restartGoal = true;
						Runnable recordPrevSeekArea = () -> {
							if(d_currAttractor.prevSeekArea != null) {
								recordSeekArea(kb, agent, d_currAttractor.prevSeekArea);
							}
						};

						//the stack has returned to the interrupted behavior, try to resume the interrupted goal
						if(d_currAttractor.goalResumePacket != null &&
								d_currAttractor.interruptedGoal.resume(kb, agent, d_currAttractor.goalResumePacket)) {
							recordPrevSeekArea.run();
							initGoalInst(kb, agent, d_currAttractor.interruptedGoal, false);
							restartGoal = false;
						}
						if(restartGoal) {
							recordPrevSeekArea.run();
							startGoal.accept(agent.getGoalIx(), false);
						}
						
						d_currAttractor = null;
					}
				}
			}
			
			if(initNewGoal) {
				startNextGoal.accept(false);
			}
		}
		
		updateState(kb, agent);
		currGoal = getCurrentGoalInstance(agent);
		
		if(d_currAttractor == null && currGoal.canInterrupt(kb, agent)) {
			Occupant occ = agent.getOcc();
			boolean seeking = isSeeking(kb, agent);
			
			/*
			 * The attractor memory is only reworked when switching between the 'seeking'
			 * and 'idle' states.
			 */
			if(seeking != wasSeeking) {
				/*
				 * When switching from idle to seeking, remember the chosen times of the
				 * scheduled future attractors so they can be reused on the next idle.
				 * When switching from seeking to idle, drop those remembered times whose
				 * influence has gone down.
				 */
				if(seeking) {
					d_attrsUseOnNextIdle.clear();
					for(Map.Entry<Double, AttractorSim> entry : d_futureAttractor.entrySet()) {
						AttractorSim attr = entry.getValue();
						double chosenTime = entry.getKey();
						Double prevSusc = d_attractorMemIdle.get(attr);
						if(prevSusc == null) {
							prevSusc = attr.getProbabilityOfInfluence(occ, true);
						}
						d_attrsUseOnNextIdle.put(attr, new Pair<>(prevSusc, chosenTime));
					}

					//clear future attractors (which might not have been realized during the idle interval)
					d_attractorMemIdle.keySet().removeAll(d_invFutureAttractor.keySet());
					d_futureAttractor.clear();
					d_invFutureAttractor.clear();
				}
				clearOldAttractors(kb, agent, false);
				
				if(seeking) {
					for(Map.Entry<AttractorSim, Double> entry : d_attractorMemIdle.entrySet()) {
						/*
						 * Only carry this idle attractor over to the seek memory if the new probability
						 * is not higher than the remembered one.
						 */
						double currSusc = entry.getKey().getProbabilityOfInfluence(occ, !seeking);
						if(currSusc <= entry.getValue()) {
							d_attractorMemSeek.put(entry.getKey(), currSusc);
						}
					}
				}
				else {
					//drop remembered times for attractors whose influence went down
					d_attrsUseOnNextIdle.entrySet().removeIf(entry -> {
						AttractorSim attractor = entry.getKey();
						double prevInfl = entry.getValue().v1;
						double currInfl = attractor.getProbabilityOfInfluence(occ, true);
						return currInfl < prevInfl;
					});
				}
			}

			//attractors that have been used recently while supporting the current seek/idle state
			Set<AttractorSim> closedAttrs = seeking ? d_attractorMemSeek.keySet() : d_attractorMemIdle.keySet();
			//considering new attractors, that match our current seek/idle state
			Collection<AttractorSim> attractors = kb.findPotentialAttractors(occ, !seeking, Predicates.and(
					Filters.reject(d_closedAttractors),
					Filters.reject(d_invFutureAttractor.keySet()),
					Filters.reject(closedAttrs)
					));

			if(!attractors.isEmpty() && !seeking) {
				/*
				 * While idle, schedule a random time within the idle period for each new attractor.
				 */
				IGoalInstance ginst = getCurrentGoalInstance(agent);
				IGoalInstance.IdleInfo ii = ginst.getIdleInfo(kb, agent);
				double idleEndTime = ii != null ? ii.idleEndTime : Double.POSITIVE_INFINITY;
				
				if(Double.isInfinite(idleEndTime)) {
					idleEndTime = kb.getCurrentSimTime() + kb.getParams().attr_default_idle_time;
				}
				double idleTime = idleEndTime - kb.getCurrentSimTime();
				
				if(idleTime != 0) {
					Random r = kb.getTimeBasedRandom(occ, 217151353641L);
					for(AttractorSim attr : attractors) {
						assert !d_invFutureAttractor.containsKey(attr);
						
						/*
						 * We're idle so we can add to the memory of attractors
						 * seen while idle.
						 */
						double probability = attr.getProbabilityOfInfluence(occ, !seeking);
						d_attractorMemIdle.put(attr, probability);
						
						/*
						 * If we got chosen times in the previous idle state,
						 * keep using those chosen times.
						 */
						Pair<Double, Double> prevInfo;
						double prevTime;
						prevInfo = d_attrsUseOnNextIdle.remove(attr);
						if(prevInfo == null) {
							double rval = r.nextDouble();
							if(rval > probability) {
								continue;
							}
							
							prevTime = Double.POSITIVE_INFINITY;
						} else {
							prevTime = prevInfo.v2;
						}
						
						double t = kb.getCurrentSimTime() + r.nextDouble() * idleTime;
						t = Math.min(t, prevTime);
				
						if(d_futureAttractor.putIfAbsent(t, attr) == null) {
							d_invFutureAttractor.put(attr, t);
						}
					}
				}
			}
			
			Supplier<AttractorSim> pickAttractor = () -> {
				if(!seeking) {
					if(!d_futureAttractor.isEmpty()) {
						/*
						 * If there IS a future attractor, should only return non-null
						 * if it's time to actually go to it!
						 */
						if(theUtil.ge(kb.getCurrentSimTime(), d_futureAttractor.firstKey(), 0.000001)) {
							AttractorSim result = d_futureAttractor.pollFirstEntry().getValue();
							d_invFutureAttractor.remove(result);
							return result;
						}
					}
					return null;
				}
				else {
					for(AttractorSim candidate : attractors) {
						d_attractorMemSeek.put(candidate, candidate.getProbabilityOfInfluence(occ, !seeking));
					}

					Random rnd = kb.getTimeBasedRandom(occ, 7913634181690L);
					List<AttractorSim> chosenAttrs = attractors.stream()
						.filter(attractor -> rnd.nextDouble() <= d_attractorMemSeek.get(attractor))
						.collect(Collectors.toList());

					if(chosenAttrs.isEmpty()) {
						return null;
					}
					else if(chosenAttrs.size() == 1) {
						return chosenAttrs.get(0);	
					} else {
						/*
						 * Tiebreak for when multiple attractors can all be used.
						 */
						return chosenAttrs.get(rnd.nextInt(chosenAttrs.size()));
					}
				}
			};

			AttractorSim attr = pickAttractor.get();
			
			if(attr != null) {
				d_closedAttractors.add(attr);
				/*
				 * Interrupt the current goal and push the attractor's behavior onto the stack,
				 * remembering how to resume the interrupted goal later.
				 */
				Pair<ISeekArea, Serializable> interrupted = currGoal.interrupt(kb, agent);
				if(interrupted.v1 != null) {
					recordSeekArea(kb, agent, interrupted.v1);
				}
				d_currAttractor = new CurrAttractor(attr, behaviorStack.size(), currGoal,
						interrupted.v2,
						(interrupted.v1 != null ? interrupted.v1 : d_currSeekArea));
				behaviorStack.push(new BehaviorSim.BehaviorInProgress(attr.behavior, -1));
				//the pushed behavior starts at goal-index -1, so the next goal is its first
				startNextGoal.accept(true);
			}
		}

		d_currOccTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, currGoal);
		
		agent.updateStats(kb, e.getCurrentDt());
	}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
		getCurrentGoalInstance(agent).preMove(kb, agent, dt);
	}
	
	/**
	 * Resets stuff like door reservations, etc
	 */
	@Override
	public void processLost(KB kb, OccAgent agent) {
		getCurrentGoalInstance(agent).processLost(kb, agent);
	}
	
	private static class CurrAttractor implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final AttractorSim attractor;
		public final int stackSize;
		
		public final IGoalInstance interruptedGoal;
		public final Object goalResumePacket;
		public final ISeekArea prevSeekArea;
		
		public CurrAttractor(AttractorSim attractor, int stackSize, IGoalInstance interruptedGoal, Object goalResumePacket, ISeekArea prevSeekArea) {
			this.attractor = attractor;
			this.stackSize = stackSize;
			this.interruptedGoal = interruptedGoal;
			this.goalResumePacket = goalResumePacket;
			this.prevSeekArea = prevSeekArea;
		}
	}
}
