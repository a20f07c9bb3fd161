/*
 * Describes one measurement job: a task id, priority, start and end time, the IP strings to probe,
 * the probe kind, and task and source categories. Each constructor fills more fields than the
 * last, and any field a constructor skips keeps its declared default. Identity rests on taskId
 * alone, so equals and hashCode let hash collections find or deduplicate tasks by id.
 */
package edu.melvatix.dasu.measurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProbeTask {

    public Integer taskId;
    public Integer priority = 0;
    
    /**
     * -1 marks a time that no constructor argument supplied; toString still renders it as a Date.
     */
    public Long startTime =-1l;
    public Long endTime = -1l;
    
    public List<String> ipsToProbe = null;
    public ProbeType probeType = null;
    public TaskType taskType = TaskType.BULK;
    public SourceType sourceType = SourceType.AME;
      
    /**
     * Copies the given list, so later changes to the caller's list do not reach the task; priority
     * stays 0, both times -1, task type BULK and source AME.
     */
    public ProbeTask(Integer tid, List<String> ipsToProbe, ProbeType probeType){        
        this.taskId = tid;        
        this.ipsToProbe = new ArrayList(ipsToProbe);
        this.probeType = probeType;        
    }    
    
    public ProbeTask(Integer tid, Integer prior, Long st, Long et, List<String> ipsToProbe, ProbeType probeType){
        this.taskId = tid;        
        this.priority = prior;
        this.startTime = st;
        this.endTime = et;
        this.ipsToProbe = new ArrayList(ipsToProbe);
        this.probeType = probeType; 
    }
    
    public ProbeTask(Integer tid, Integer prior, Long st, Long et, List<String> ipsToProbe, ProbeType probeType, TaskType taskType,SourceType sourceType){
        this.taskId = tid;        
        this.priority = prior;
        this.startTime = st;
        this.endTime = et;
        this.ipsToProbe = new ArrayList(ipsToProbe);
        this.probeType = probeType; 
        this.taskType = taskType;
        this.sourceType = sourceType;
    }
    
    @Override
    public String toString(){
        return new String ("taskId: "+taskId+"\n"+
                "priority: "+priority+"\n"+
                "startTime: "+new Date(startTime)+"\n"+
                "endTime: "+new Date(endTime)+"\n"+
                "ipsToProbe: "+ipsToProbe+"\n"+
                "ProbeType: "+probeType+"\n"+
                "TaskType: "+taskType+"\n"+
                "SourceType: "+sourceType);
    }
    
    /**
     * Number of addresses to probe; 0 when the public list field has been set to null.
     */
    public Integer size(){
        if (ipsToProbe !=null)
            return ipsToProbe.size();
        else
            return 0;
    } 
    
    @Override
    public boolean equals(Object obj){        
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProbeTask)) {
            return false;
        }              
        return (this.taskId.equals(((ProbeTask)obj).taskId));
    }
    
    @Override
    public int hashCode(){
        return this.taskId.intValue();
    }
}
