package app.events;

public interface Bridge {
    
    LedController getTarget();
    
    void submit(Object event);

}
