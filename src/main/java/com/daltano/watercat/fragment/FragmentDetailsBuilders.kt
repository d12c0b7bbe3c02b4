package com.daltano.watercat.fragment

typealias FragmentTaskDetailsBuilder = TaskDetailsFragmentArgs

typealias FragmentQueueDetailsBuilder = QueueDetailsFragmentArgs
