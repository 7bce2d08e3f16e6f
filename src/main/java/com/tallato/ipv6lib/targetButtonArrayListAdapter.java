/*
 * Shows each Target as a Button, tinted by its state and faded when its last probe is stale. The
 * adapter keeps its own copy of the targets, which getCount, getView and the listeners read and
 * refill replaces. Focusing a button stores its position under focussedTargetPers and shows the
 * target's details in a toast; getView gives focus back to the stored position when it binds it.
 * Clicking opens EditTarget for that target.
 */
package com.tallato.ipv6lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

public class targetButtonArrayListAdapter extends ArrayAdapter<Target> {  

	/**
	 * The list given to super is not changed by refill, so members inherited from ArrayAdapter
	 * such as getItem may disagree with this copy.
	 */
	private ArrayList<Target> targets = new ArrayList<Target>(); 
	private Context contextIn;
	/**
	 * A stored position, not a target key, so after refill it may point at a different target.
	 */
	private int prevFocussedTarget;

	public targetButtonArrayListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Target> list) {
		super(context, resource, textViewResourceId, list);
		this.targets.addAll(0, list);
		this.contextIn = context;
		prevFocussedTarget = storageUtils.retrieveInt("focussedTargetPers");
	}

	@Override
	public int getCount() {
    		return targets.size();
	}


    @Override
    public Button getView(final int position, View convertView, ViewGroup parent) {
    	
    	Button holder;

        if (convertView == null) {
        	
            LayoutInflater vi = (LayoutInflater)contextIn.getSystemService(Context.LAYOUT_INFLATER_SERVICE);          
            // The layout's root must be a Button, since the view is cast to Button below.
            convertView = vi.inflate(R.layout.targetbutton_view, null);
       
        }

        holder = (Button) convertView;
        holder.setText(targets.get(position).toString()); 

        // requestFocus fires the focus listener, which saves the position again and shows the
        // toast.
        if(position == prevFocussedTarget){
        	holder.requestFocus();
        }
        
        holder.setTag(targets.get(position).getKey());
       
        // Listeners are set on every bind, so a recycled button reports its current position.
        holder.setOnFocusChangeListener(
            	new Button.OnFocusChangeListener(){
            		public void onFocusChange(View v, boolean hasFocus){
            			buttonFocusListener(v,hasFocus, position);
            		}
            	}
            );
        
       holder.setOnClickListener( new Button.OnClickListener(){
        		public void onClick(View v){
        			// The target is looked up at click time, so after refill the same position can
        			// open a different target.
        			buttonListener(v, targets.get(position), position);
        		}
            }
        );
       
       // Only enabled targets are tinted: green when the last result is true, "bad" once fc
       // reaches ft, and "warn" below ft. Disabled targets have no tint.
       if(targets.get(position).getEnable()){
			if(targets.get(position).getResult()){
		      	holder.getBackground().setColorFilter(contextIn.getResources().getColor(R.color.targetGoodColor), PorterDuff.Mode.MULTIPLY);       	
		    }else if(targets.get(position).getFc() >= targets.get(position).getFt()){
		      	holder.getBackground().setColorFilter(contextIn.getResources().getColor(R.color.targetBadColor), PorterDuff.Mode.MULTIPLY);       	
			}else if(targets.get(position).getFc() < targets.get(position).getFt()){
		      	holder.getBackground().setColorFilter(contextIn.getResources().getColor(R.color.targetWarnColor), PorterDuff.Mode.MULTIPLY);       	
			}
		}else{
			// A recycled button keeps the colour of the target it showed before.
			holder.getBackground().clearColorFilter();
		}
       
       // With an interval of 10500 ms, integer division gives 10, so a target last probed more
       // than 15 seconds ago is drawn at alpha 160 and others at full alpha.
       if(targets.get(position).getSecsElapsedSinceLastProbe() > 
    		   (storageUtils.retrieveInt("foregroundprobingintervalms")/1000) + 5){
    	   holder.getBackground().setAlpha(160);
       }else{
    	   holder.getBackground().setAlpha(255);
       }
        
        return holder;
    
    }
    
    public View.OnClickListener buttonListener(View v, Target targetClicked, int pos) {
       	
    		// putExtra with a Target needs it to be Serializable or Parcelable;
    		// FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
    		// The null return is not used as a listener.
    		Intent iedittarget = new Intent(contextIn, EditTarget.class).putExtra("targetClicked", targetClicked );
    		iedittarget.putExtra("isNew", false);
    		iedittarget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		contextIn.startActivity(iedittarget);
    		return(null);
    		
    }
    
    public View.OnFocusChangeListener buttonFocusListener(View v, boolean hasFocus, int pos){
        	
    		if (hasFocus){
    			storageUtils.saveInt("focussedTargetPers", pos);

    			try{
    			Toast.makeText(contextIn, 
    					targets.get(pos).getFname() + "\n" +
    					targets.get(pos).getUri() + "\n" +
    					contextIn.getResources().getString(R.string.clickToEdit),      
    					Toast.LENGTH_SHORT).show();	
    			}catch (IndexOutOfBoundsException e){
    				// A focus event can name a position beyond the list after refill shrinks it.
    				Log.d("IPv6", "Target Objects List size Probably Changed.");
    				e.printStackTrace();
    			}	
    		}
        	
    		return(null);
        
    }
    
	
	public void refill(ArrayList<Target> anotherlist){
	    targets.clear();
	    targets.addAll(anotherlist);
		prevFocussedTarget = storageUtils.retrieveInt("focussedTargetPers");
		// Redraws the views, which also reapplies focus from the stored position.
		notifyDataSetChanged();
	}

}
