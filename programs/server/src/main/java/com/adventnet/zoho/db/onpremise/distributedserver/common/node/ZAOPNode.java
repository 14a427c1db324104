/*
 * Node entity that adds a one-to-many join to reachability status rows, matching this entity's ID
 * column against their APP_ID column and allowing no rows. Instances are made only through
 * builder(), whose chained setters collect values that the protected constructor then takes in.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.node;

import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;

import java.util.Collection;

/**
 * On-Premise node entity
 */
public class ZAOPNode extends PCNode
{
	/**
	 * If the builder's setter is never called, this field stays null and the getter returns null.
	 */
	@Join(joinType = JoinType.ONE_TO_MANY, nullable = true,
		joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "ID", refColumn = "APP_ID"),
				entityClass = NodeReachabilityStatus.class))
	private Collection<NodeReachabilityStatus> nodeReachabilityStatuses;
	
	/**
	 * Takes the builder's collection reference as is; the parent constructor fills the inherited
	 * fields from the same builder.
	 */
	protected ZAOPNode(ZAOPNodeBuilder<?, ?> nodeBuilder)
	{
		super(nodeBuilder);
		nodeReachabilityStatuses = nodeBuilder.nodeReachabilityStatuses;
	}
	
	public static ZAOPNodeBuilder<?, ?> builder()
	{
		return new ZAOPNodeBuilderImpl();
	}
	
	public Collection<NodeReachabilityStatus> getNodeReachabilityStatuses()
	{
		return nodeReachabilityStatuses;
	}
	
	/**
	 * Concrete builder whose self returns this, so inherited chained setters keep the concrete
	 * builder type.
	 */
	private static final class ZAOPNodeBuilderImpl extends ZAOPNodeBuilder<ZAOPNode, ZAOPNodeBuilderImpl>
	{
		@Override
		protected ZAOPNodeBuilderImpl self()
		{
			return this;
		}
		
		@Override
		public ZAOPNode build()
		{
			return new ZAOPNode(this);
		}
	}
	
	/**
	 * C and B are self-bounded so subclasses of the entity can extend this builder and keep
	 * chained calls typed.
	 */
	public static abstract class ZAOPNodeBuilder<C extends ZAOPNode, B extends ZAOPNodeBuilder<C, B>>
		extends PCNodeBuilder<C, B>
	{
		private Collection<NodeReachabilityStatus> nodeReachabilityStatuses;
		
		protected abstract B self();
		
		public abstract C build();
		
		public B nodeReachabilityStatuses(Collection<NodeReachabilityStatus> nodeReachabilityStatuses)
		{
			this.nodeReachabilityStatuses = nodeReachabilityStatuses;
			return self();
		}
	}
}
